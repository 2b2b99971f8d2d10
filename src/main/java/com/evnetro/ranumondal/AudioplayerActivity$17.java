package com.evnetro.ranumondal;

final class AudioplayerActivity$17 implements TrackInfoListener {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown with the details.
        this.this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this.this$0);
        this.this$0.detailTitle = this.val$item.title;
        // Without track info, artist, album and genre are set to empty strings instead of keeping
        // earlier values.
        if (info != null) {
            this.this$0.detailArtist = info.artist;
            this.this$0.detailAlbum = info.album;
            this.this$0.detailGenre = info.genre;
        } else {
            this.this$0.detailArtist = "";
            this.this$0.detailAlbum = "";
            this.this$0.detailGenre = "";
        }
        this.this$0.detailComment = "";
        this.this$0.detailPath = this.val$item.path;
        AudioplayerActivity.access$5100(this.this$0);
        // detailsReady is set before showDialog(2), so the dialog sees the details as ready.
        this.this$0.detailsReady = true;
        AudioplayerActivity.access$5500(this.this$0);
        this.this$0.showDialog(2);
        return;
    }
}
