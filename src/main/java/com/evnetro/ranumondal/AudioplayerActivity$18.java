package com.evnetro.ranumondal;

/**
 * Shows dialog 2 with only the item's title and path. All other detail fields are blank.
 */
final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public void run()
    {
        this.this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this.this$0);
        AudioplayerActivity.access$5500(this.this$0);
        // Every field is overwritten, so no values from a previously shown item remain.
        this.this$0.detailTitle = this.val$item.title;
        this.this$0.detailArtist = "";
        this.this$0.detailAlbum = "";
        this.this$0.detailGenre = "";
        this.this$0.detailComment = "";
        this.this$0.detailPath = this.val$item.path;
        AudioplayerActivity.access$5100(this.this$0);
        this.this$0.detailsReady = true;
        this.this$0.showDialog(2);
        return;
    }
}
