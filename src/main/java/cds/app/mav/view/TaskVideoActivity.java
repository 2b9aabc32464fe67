/*
 * Reuses the photo task flow for video: the same media button starts VideoCaptureActivity instead
 * of the system camera, passing photoUri as the output. isVideoCapture makes the parent use .mp4
 * names and flag saved rows as video, while result handling under request code 0 is inherited
 * unchanged.
 */
package cds.app.mav.view;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;

import cds.app.mav.R;

public class TaskVideoActivity extends TaskPhotoActivity
{
    @Override
    public void startCapture()
    {
        // Camera permissions aren't requested here.
        // Video activity will request camera permissions when it launches
        Intent videoIntent = new Intent(this, VideoCaptureActivity.class);
        videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.photoUri);
        this.startActivityForResult(videoIntent, 0);
    }

    @Override
    protected void onCreate(Bundle inState)
    {
        super.onCreate(inState);

        Button mediaButton = (Button)this.findViewById(R.id.btnTaskMedia);
        Resources res = this.getResources();
        mediaButton.setText(res.getString(R.string.take_video));
    }

    @Override
    protected boolean isVideoCapture()
    {
        return true;
    }
}
