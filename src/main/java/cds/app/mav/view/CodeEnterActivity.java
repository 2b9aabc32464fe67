/*
 * Lets the user enter or pick a walk code and checks it with the server before opening the group
 * screen. Picking goes through CodeListActivity under request code 0, and the code it returns
 * fills the input; pressing use sends the code and walk id to verifyCode.php under request code 2.
 * onComplete opens GroupDetailActivity only when the JSON reply has valid equal to 1. walkId comes
 * from the start intent and walkCode from the last pick or button press, and both are passed on.
 */
package cds.app.mav.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cds.app.mav.R;
import app.net.tasks.HttpUtils;
import app.net.tasks.ResultCallback;
import app.storage.BaseActivity;
import app.media.KeyValue;
import app.media.NameValuePair;
import app.media.UiUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeEnterActivity extends BaseActivity implements View.OnClickListener, ResultCallback {
	private ProgressDialog progressDialog;


	private EditText codeInput;
	private Button useButton;

	private String walkId;
	private String walkCode;

	private void openGroupDetail() {
		Intent i = new Intent(this, GroupDetailActivity.class);

		i.putExtra("_WALK_ID", walkId);
		i.putExtra("_WALK_CODE", walkCode);

		startActivity(i);
	}


	@Override
	public void onComplete(Object result, int requestCode,
			ArrayList<KeyValue> callbackData) {

		String content = null;
		if (result instanceof String) {
			content = (String) result;
		}

		switch (requestCode) {
		// Three outcomes: valid 1 opens the group screen, any other valid value shows the
		// invalid-code message, and a missing key or unparsable reply (including a non-numeric
		// valid) shows the network message.
		case 2: // response to a code verification request
			try {
				JSONObject json = new JSONObject(content);
				if (json.has("valid")) {
					if (json.getInt("valid") == 1) {
						openGroupDetail();
					} else {
						UiUtils.showMessageRes(this, R.string.error_code_invalid_title, R.string.error_code_invalid);
					}
				} else {
					UiUtils.showMessageRes(this, R.string.error_network_title, R.string.error_code_network);
				}
	        } catch (JSONException e) {
	        	e.printStackTrace();
	        	UiUtils.showMessageRes(this, R.string.error_network_title, R.string.error_code_network);
			}

			// progressDialog is only set by sendRequest in onClick, hence the null check.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				// walkCode is overwritten even when the extra is missing, but the input only
				// changes for a non-null code.
				walkCode = data.getStringExtra("_SELECTED_CODE");
				if (walkCode != null) {
					codeInput.setText(walkCode);
				}
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnCodeExisting) {

			Intent i = new Intent(this, CodeListActivity.class);
			i.putExtra("_WALK_ID", walkId);
			startActivityForResult(i, 0);

		} else if (v.getId() == R.id.btnCodeUse) {
			// The typed text wins over any earlier pick, since it is read again at press time.
			walkCode = codeInput.getText().toString();
			// The auth params come first, then the code and the walk id.
			ArrayList<KeyValue> params = HttpUtils.authParams();
			params.add(new NameValuePair("c", walkCode));
			params.add(new NameValuePair("wID", walkId));
			progressDialog = HttpUtils.sendRequest("verifyCode.php", params, this, 2);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_code_enter);

		walkId = getIntent().getStringExtra("_WALKID");

		// disable use code button unless code entered
		useButton = (Button) findViewById(R.id.btnCodeUse);
		useButton.setOnClickListener(this);

		findViewById(R.id.btnCodeExisting).setOnClickListener(this);

		codeInput = (EditText) findViewById(R.id.txtWalkCode);
		codeInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String code = codeInput.getText().toString();
				// getText().toString() never returns null, so only the length decides; clearing
				// the field disables the button again.
				if (code != null && code.length() > 0) {
					useButton.setEnabled(true);
				} else {
					useButton.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// not used
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// not used
			}
		});
	}
}
