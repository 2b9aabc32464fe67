/*
 * Shows the static code help layout; it keeps no state and handles no input.
 */
package cds.app.mav.view;

import android.os.Bundle;

import cds.app.mav.R;
import app.storage.BaseActivity;

public class CodeHelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_code_help);
	}
}
