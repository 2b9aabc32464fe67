/*
 * Edits the group name, members and photo of one walk instance, held as the walkData map that
 * onCreate loads or creates from the walk code and walk id. Name and member edits only change the
 * screen until saveGroup copies them into walkData and saves; a photo result writes into walkData
 * and saves at once in onActivityResult. The photo flow runs onClick, checkCameraPermission, an
 * optional permission request, openImagePicker and then onActivityResult with request code 0.
 * After saving, fromTab decides whether to go back or open the walk home screen.
 */
package cds.app.mav.view;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cds.app.mav.R;
import cds.app.mav.db.WalkInstanceTable;
import app.storage.BaseActivity;
import app.media.MediaUtils;
import app.media.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Edits a walk instance's group name, members and photo. walkDb is opened in onCreate and closed
 * in finish(), or in onDestroy() when the screen goes without finish().
 */
public class GroupDetailActivity extends BaseActivity implements View.OnClickListener {
	WalkInstanceTable walkDb;

	private LinearLayout membersLayout;
	/**
	 * True only when the start intent carries _FROM_TAB; it makes saveGroup finish instead of
	 * opening WalkHomeActivity.
	 */
	private boolean fromTab;
	private ImageView photoView;
	private EditText nameInput;
	private LayoutInflater inflater;

	private HashMap<String, Object> walkData;

	/**
	 * Target file for a camera capture, built in onCreate from the walk code; a camera result is
	 * read from here since it carries no data URI.
	 */
	private Uri photoUri;


	/* IMAGE CAPTURE UTIL METHODS */

    private void openImagePicker(boolean camera) {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // The gallery pick is always offered; with camera true, every camera app is added as an
        // extra chooser entry.
        Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

        if (camera) {
            List<Intent> cameraIntents = new ArrayList<>();
            Intent captureIntent;
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            } else {
                captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            }
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // add photo uri to clip data
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                captureIntent.setClipData(ClipData.newRawUri(null, photoUri));
            }
            captureIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            List<ResolveInfo> listCam = getPackageManager().queryIntentActivities(captureIntent, 0);
            // One explicit copy of captureIntent per camera activity found, so each camera app
            // shows separately beside the gallery; with none found, the chooser offers the gallery
            // alone.
            for (ResolveInfo res : listCam) {
                final String packageName = res.activityInfo.packageName;
                final Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                cameraIntents.add(intent);
            }

            // Add the camera options.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        }

        startActivityForResult(chooserIntent, 0);
    }


    private void checkCameraPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            openImagePicker(true);

        } else {
            // Without permission the picker opens only after the reply, in
            // onRequestPermissionsResult under request code 6.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 6);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 6: {
                if (grantResults.length != 0) {
                    // A denied camera still opens the picker, gallery only; an empty result array,
                    // as when the request is cut short, opens nothing.
                    boolean cameraGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    openImagePicker(cameraGranted);
                }
            }
        }
    }

    /**
     * Appends one editable member row to membersLayout and returns its text field. A null member
     * gives an empty, focused row; the row's remove icon takes it out again, and enter or the
     * keyboard's next action appends a further blank row.
     */
    protected TextView addMemberRow(String member) {
        final LinearLayout row = (LinearLayout) inflater.inflate(R.layout.row_name, null);
        EditText txt = (EditText) row.findViewById(R.id.txtRowName);
        final LinearLayout container = membersLayout;

        if (member != null) {
            txt.setText(member);
        }

        row.findViewById(R.id.imgRowNameRemove).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        container.removeView(row);
                    }
                }
        );

        txt.setOnKeyListener(
            new View.OnKeyListener() {

                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // If the event is the release of the "enter" button
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Only key release adds a row, so one enter press adds one row rather than
                        // one for down and one for up.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            // add a new member row and move to it
                            GroupDetailActivity.this.addMemberRow(null).requestFocus();
                            return true;
                        }
                    }
                    return false;
                }
            });

        txt.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        switch (actionId) {
                            case EditorInfo.IME_ACTION_NEXT:
                                GroupDetailActivity.this.addMemberRow(null);
                                break;
                        }
                        // Returns true for every action id, so other editor actions are consumed
                        // as well.
                        return true;
                    }

                });

        membersLayout.addView(row);

        if (member == null) {
            txt.requestFocus();
        }

        return txt;

    }

	@Override
	public void finish() {
		// Closing here pairs with the open in onCreate; onDestroy checks isOpen so a finished
		// screen is not closed twice.
		walkDb.close();
		super.finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (walkDb.isOpen()) {
			walkDb.close();
		}
	}

    protected void saveGroup() {
        CharSequence name = nameInput.getText();

        if (name == null || name.length() == 0) {
            UiUtils.showMessage(this, "Missing Fields", "Please enter a group name to proceed");
            return;
        }

        walkData.put("walkinstance_groupname", name.toString());

        String memberList = "";
        String member;
        // Members are joined with commas and blank rows are skipped: rows Ann, empty, Bo build
        // Ann,Bo, and the trailing comma is cut to give Ann,Bo.
        for (int x = 0; x < membersLayout.getChildCount(); x++) {
            member = ((EditText) membersLayout.getChildAt(x).findViewById(R.id.txtRowName)).getText().toString();
            if ((member != null && member.length() > 0)) {
                memberList += member + ",";
            }
        }
        if (memberList.length() > 0) {
            memberList = memberList.substring(0, memberList.length()-1);
        }
        walkData.put("walkinstance_members", memberList);

        // The created timestamp is set only on the first save, so later saves keep the original
        // time.
        if (walkData.get("walkinstance_created") == null) {
            String creationTimestamp = UiUtils.currentTimestamp();
            walkData.put("walkinstance_created", creationTimestamp);
        }

        walkDb.save(null, walkData);

        // From a tab the screen closes back to its caller; otherwise the walk home screen opens
        // for this instance's _id.
        if (fromTab) {
        	finish();
        } else {
        	Intent intent = new Intent(this, WalkHomeActivity.class);
        	intent.putExtra("_WALK_INSTANCE_ID", (String) walkData.get("_id"));
        	startActivity(intent);
        }
    }

	@Override
	public void openTrophyList() {
		Intent intent = new Intent(this, TrophyListActivity.class);
		intent.putExtra(TrophyListActivity.EXTRA_WALK_INSTANCE_ID, (String) walkData.get("_id"));
		startActivity(intent);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 comes from openImagePicker. A result with a data URI is a gallery pick,
        // marked external "1". A null data, or one without a URI, is a camera capture into
        // photoUri, rotated and marked "0".
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getData() != null) {
                    Uri selectedImage = data.getData();
                    String filePath;
                    if (selectedImage == null) {
                        filePath = photoUri.getPath();
                    } else {
                        // MediaUtils resolves the gallery URI to a file path; when it cannot, the
                        // URI's own path is used instead.
                        filePath = MediaUtils.getPathFromUri(selectedImage, this);
                        if (filePath == null) {
                            filePath = selectedImage.getPath();
                        }
                    }
                    // Without a path the method returns before the save below, leaving walkData
                    // unchanged.
                    if (filePath == null) {
                        Log.w("IMAGE CAPTURE", "ERROR SAVING IMAGE - EMPTY URI PATH");
                        return;
                    }
                    MediaUtils.showImage(photoView, filePath);
                    walkData.put("walkinstance_photo_uri", filePath);
                    walkData.put("walkinstance_photo_external", "1");

                } else {
                    String filePath = photoUri.getPath();
                    // MediaUtils.rotateAndSaveImage is given the captured file and the view; the
                    // stored path is that same file.
                    MediaUtils.rotateAndSaveImage(filePath, photoView);
                    walkData.put("walkinstance_photo_uri", filePath);
                    walkData.put("walkinstance_photo_external", "0");
                }
                // Any new photo, from gallery or camera, is marked unsynced.
                walkData.put("walkinstance_photo_synced", "0");
            }
        }
        // The save runs for every result, including cancelled picks and other request codes,
        // writing walkData back unchanged in those cases.
        walkDb.save(null, walkData);
	}

	@Override
	public void onClick(View src) {
		if (src.getId() == R.id.btnGroupPhoto) {
			checkCameraPermission();
		} else if (src.getId() == R.id.txtAddGroupMember) {
			addMemberRow(null);
		} else if (src.getId() == R.id.btnGroupDone) {
			saveGroup();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_detail);

		Intent startIntent = getIntent();
		String walkCode = startIntent.getStringExtra("_WALK_CODE");
		String walkId = startIntent.getStringExtra("_WALK_ID");
		// Defaults to false, so launches without the extra open the walk home screen after saving.
		fromTab = startIntent.getBooleanExtra("_FROM_TAB", false);

		membersLayout = (LinearLayout) findViewById(R.id.loGroupMembers);
		inflater = getLayoutInflater();

		walkDb = new WalkInstanceTable(this);
		// Opened for the screen's whole life; saveGroup and onActivityResult write through it
		// until finish or onDestroy closes it.
		walkDb.open();

		walkData = walkDb.findOrCreateInstance(walkCode, walkId);

		photoView = (ImageView) findViewById(R.id.imgGroupPhoto);
		nameInput = (EditText) findViewById(R.id.txtGroupName);

		((TextView) findViewById(R.id.txtGroupCode)).setText("Your walk code is " + walkCode);

		String instancePhoto = (String) walkData.get("walkinstance_photo_uri");
		if (instancePhoto != null) {
			Uri photoUri = Uri.fromFile(new File(instancePhoto));
			MediaUtils.showImage(photoView, photoUri.getPath());
		}

		// The file name comes from the walk code: code AB12 gives group_AB12.jpg.
		photoUri = MediaUtils.createPhotoUri("group_" + walkCode + ".jpg", this);

		String groupName = (String) walkData.get("walkinstance_groupname");
		if (groupName != null) {
			nameInput.setText(groupName);
		}

		String memberList = (String) walkData.get("walkinstance_members");
		if (memberList != null) {
			// Each comma-separated name gets its own row, so Ann,Bo gives two rows. An empty
			// stored string still gives one empty row, since splitting it yields one empty
			// element.
			String [] members = memberList.split(",");
			for (String member : members) {
				addMemberRow(member);
			}
		}

		findViewById(R.id.btnGroupPhoto).setOnClickListener(this);
		findViewById(R.id.txtAddGroupMember).setOnClickListener(this);
		findViewById(R.id.btnGroupDone).setOnClickListener(this);
	}
}
