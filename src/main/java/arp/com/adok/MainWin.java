/*
 * Plays one ad video full screen and reports the outcome through VidAdverHandler's static flags.
 * onCreate builds the layout in code from the campaign in starter's static fields, so those must
 * hold a campaign before this activity starts. Completion and an allowed back press both end in
 * finish, which records the campaign in the dt folder before closing.
 */
package arp.com.adok;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

public class MainWin extends Activity {

    /**
     * Package-private: ExampleHost reads vidView and btnAction directly.
     */
    VideoView vidView;
    TextView txtName;
    Button btnAction;
    RelativeLayout activityUI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityUI = new RelativeLayout(this);
        RelativeLayout.LayoutParams layout_page = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        activityUI.setLayoutParams(layout_page);
        activityUI.setBackgroundColor(Color.BLACK);

        vidView = new VideoView(this);
        RelativeLayout.LayoutParams layout_vid = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        vidView.setLayoutParams(layout_vid);
        activityUI.addView(vidView);

        // Added after the video view with no layout rules, so it draws over the video at the
        // top-left corner.
        txtName = new TextView(this);
        txtName.setText(starter.name);
        txtName.setTextColor(Color.WHITE);
        activityUI.addView(txtName);

        btnAction = new Button(this);
        btnAction.setText(starter.btnText);
        RelativeLayout.LayoutParams layout_btn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout_btn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout_btn.addRule(RelativeLayout.CENTER_HORIZONTAL);
        btnAction.setLayoutParams(layout_btn);
        activityUI.addView(btnAction);
        setContentView(activityUI);

        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity stays open after the click; only completion or an allowed back
                // press closes it.
                VidAdverHandler.IsClicked = true;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(starter.linkAnd)));
            }
        });
        vidView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                VidAdverHandler.IsShowCompelete = true;
                finish();
            }
        });
        // The cache name carries dateTimeUpd, so a campaign updated on the server misses its old
        // file and streams from vidAddress instead; for campid 11 the file is ch/11/vid_ followed
        // by that stamp.
        File flVid = new File(starter.FolderPathCh + File.separator + starter.campid, "vid_" + starter.dateTimeUpd);
        if (flVid.exists())
            vidView.setVideoPath(flVid.getPath());
        else
            vidView.setVideoURI(Uri.parse(starter.vidAddress));
        vidView.start();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored unless canSkip is exactly "1"; super.onBackPressed is never called, so
        // with the default empty canSkip the ad cannot be left this way.
        if (starter.canSkip.compareTo("1") == 0) {
            VidAdverHandler.IsSkiped = true;
            finish();
        }
    }

    @Override
    public void finish() {
        // the campaign is seen: GetVideoAsync may fetch the next one
        starter.writeFile(starter.FolderPathDt, "lvl15.arp", starter.campid);
        // Resetting lv15.arp to "0" clears the waiting campaign id; AdTest shows no new fetch
        // while it still holds one.
        starter.writeFile(starter.FolderPathDt, "lv15.arp", "0");
        super.finish();
    }
}
