/*
 * Shows the teacher help layout and does nothing beyond setting its content view.
 */
package cds.app.mav.view;

import android.os.Bundle;

import app.storage.BaseActivity;
import cds.app.mav.R;

/**
 * Displays help for teachers
 */
public class TeacherHelpActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle inState)
    {
        super.onCreate(inState);

        this.setContentView(R.layout.activity_teacher_help);
    }
}
