package cds.app.mav.view;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.media.UiUtils;
import cds.app.mav.R;
import cds.app.mav.db.AnswerTable;
import cds.app.mav.db.UserAnswerTable;
import cds.app.mav.view.adapter.AnswerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Display a question that the user answers by choosing
 * from a list of answers.
 * 
 */
public class TaskAnswerActivity extends TaskDetailActivity implements AdapterView.OnItemClickListener
{
	private ArrayList<HashMap<String,Object>> answerItems;
	private AnswerAdapter answerAdapter;
	private UserAnswerTable userAnswerStore;
	private String selectedAnswerId;

	private ListView answerList;
	private AnswerTable answerStore;
	protected HashMap<String,Object> answerRecord;
	protected HashMap<String,Object> userAnswer;
	
	protected int layoutResId = R.layout.activity_task_answer;

	/**
	 * Check the user's selected answer
	 */
	private void checkAnswer()
	{
		// Does nothing until an answer has been picked.
		if (selectedAnswerId != null)
		{
			// Load answer details and check correctness
			answerRecord = answerStore.findByExternalId(selectedAnswerId);

			if (answerRecord != null)
			{
				String answerCorrect = (String)answerRecord.get("answer_correct");

				// answer_correct is stored as a String, and "1" marks the correct answer.
				// markComplete plays the correct sound every time, even if the task is already
				// complete.
				if (answerCorrect.equals("1"))
					super.markComplete();
				else
				{
					// Play the incorrect sound
					MediaPlayer error = MediaPlayer.create(getBaseContext(), R.raw.incorrect);
					error.setOnCompletionListener(MediaPlayer::release);
					error.start();

					// Removes the task trophy and any stop or walk trophies that depended on it.
					super.unmarkComplete();
					UiUtils.showMessageRes(this, 0, R.string.task_answer_incorrect);
				}
			}
		}
	}
	
	@Override
    public void finish()
    {
    	// saveState writes through userAnswerStore, so it must run before the stores are closed.
    	saveState();

    	// Close the database
    	userAnswerStore.close();
    	answerStore.close();
    	super.finish();
    }

	@Override
	public void onDestroy()
	{
		// Ended without finish(), as by the walk home's CLEAR_TOP or a rotation
		if (userAnswerStore.isOpen())
		{
			saveState();
			userAnswerStore.close();
			answerStore.close();
		}
		super.onDestroy();
	}

	@Override
	protected void saveState()
	{
		if (userAnswer != null)
			userAnswerStore.save(null, userAnswer);
	}

	@Override
	protected int getLayoutId()
	{
		// The parent's onCreate passes this id to setContentView.
		return R.layout.activity_task_answer;
	}

	public String getSelectedAnswerId()
	{
		return selectedAnswerId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		answerStore = new AnswerTable(this);
		answerStore.open();

		userAnswerStore = new UserAnswerTable(this);
		userAnswerStore.open();
		
		userAnswer = userAnswerStore.loadAnswers(walkInstanceId, taskId);
		
		// A null or empty result both start a new record.
		if (userAnswer != null && userAnswer.size() > 0)
		{
			// Load existing answer
			selectedAnswerId = (String)userAnswer.get("useranswer_answer_id");
		}
		else
		{
			// Create a new answer record
			userAnswer = new HashMap<String,Object>();
			userAnswer.put("useranswer_task_id", taskId);
			userAnswer.put("useranswer_walk_instance_id", walkInstanceId);
			// One answer record per task and walk instance. For example, taskId "12" with
			// walkInstanceId "7" gives "12_7".
			userAnswer.put("external_id", taskId + "_" + walkInstanceId);
			
			selectedAnswerId = null;
		}

		answerItems = (ArrayList)taskData.get(answerStore.getTableName());

		if (answerItems != null)
		{
			answerList = (ListView)findViewById(R.id.lstCustom);
			answerAdapter = new AnswerAdapter(this, answerItems);
			answerList.setAdapter(answerAdapter);
			answerList.setOnItemClickListener(this);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		HashMap<String,Object> selectedAnswer = answerAdapter.getAnswer(position);
		selectedAnswerId = (String)selectedAnswer.get("external_id");
		
		// The choice is held in memory here and written to the database by saveState when the
		// screen finishes, leaves for the walk home or is destroyed.
		userAnswer.put("useranswer_answer_id", selectedAnswerId);

		answerList.setSelection(position);
		// Forces the visible rows to redraw after the selection changes.
		answerList.invalidateViews();
		
		checkAnswer();
	}
}
