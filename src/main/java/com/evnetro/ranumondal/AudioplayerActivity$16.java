package com.evnetro.ranumondal;

/**
 * Callback that passes the resolved stream for val$item back to the activity.
 */
final class AudioplayerActivity$16 implements StreamResolver.Callback {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public void onResolved(StreamInfo info)
    {
        AudioplayerActivity.access$3300(this.this$0, this.val$item, info);
    }

    @Override
    public void onError(String message, int code)
    {
        // Only codes -3 and -1 record the message. Any other code leaves errorMessage unchanged.
        if (code == -3 || code == -1) {
            this.this$0.errorMessage = message;
        }
        return;
    }
}
