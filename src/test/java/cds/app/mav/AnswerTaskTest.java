/*
 * Drives the answer task of a started walk and checks the sound, dialog, trophies and stored
 * answer after each pick. The first trophy argument 3, 2 or 1 goes with the task, stop or walk id.
 * A correct pick adds the trophies it completes, and a wrong pick takes them back.
 */
package cds.app.mav;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import cds.app.mav.db.UserAnswerTable;
import cds.app.mav.view.WalkHomeActivity;

/** Job: the answer task (task 4003 of stop 101; answers 5001, 5002 correct, 5003). */
public class AnswerTaskTest extends PlayTest {
	private Activity quiz;

	private Activity openQuiz() throws Exception {
		playWalk();
		return quiz = task(0, 1);
	}

	/**
	 * Clicks the answer row at the position, then runs the main looper so the sound and dialog
	 * exist before anything is asserted.
	 */
	private void pick(int position) {
		ListView answers = (ListView) quiz.findViewById(R.id.lstCustom);
		answers.performItemClick(row(answers, position), position, position);
		settle();
	}

	private int lastSound() {
		// The player made last must be playing; its raw resource id tells which sound the pick
		// played.
		ShadowMediaPlayer last = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, last.getState());
		return last.getSourceResId();
	}

	@Test
	public void rightAnswerAwardsWrongTakesBackChoiceSaved() throws Exception {
		openQuiz();
		pick(1);
		assertEquals(R.raw.correct, lastSound());
		assertTrue(trophy(3, "4003"));

		pick(2);
		assertEquals(R.raw.incorrect, lastSound());
		assertEquals(app.getString(R.string.task_answer_incorrect), dialogMessage());
		assertFalse(trophy(3, "4003"));

		click(quiz, R.id.btnMenuDone);
		assertTrue(quiz.isFinishing());
		assertEquals("5003", savedAnswer());
	}

	private String savedAnswer() {
		UserAnswerTable answers = new UserAnswerTable(app);
		answers.open();
		String saved = (String) answers.loadAnswers(instanceId, "4003").get("useranswer_answer_id");
		answers.close();
		return saved;
	}

	@Test
	public void lastTaskCompletesStopThenWalkAndWrongAnswerTakesAllBack() throws Exception {
		openQuiz();
		// The stop's other task is awarded first, so one correct pick here finishes stop 101.
		award(3, "4001");

		pick(1);
		assertTrue(trophy(2, "101"));
		assertEquals(app.getString(R.string.stop_complete), dialogMessage());
		Intent home = org.robolectric.Shadows.shadowOf(quiz).getNextStartedActivity();
		assertEquals(WalkHomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(instanceId, home.getStringExtra("_WALK_INSTANCE_ID"));
		// the walk home ends the quiz without finish(): the choice is saved before
		assertEquals("5002", savedAnswer());

		pick(0);
		assertFalse(trophy(2, "101"));

		// With the other two stops awarded, the next correct pick completes the walk as well.
		award(2, "102");
		award(2, "103");
		pick(1);
		assertTrue(trophy(2, "101"));
		assertTrue(trophy(1, "1"));
		assertEquals(app.getString(R.string.walk_complete), dialogMessage());

		pick(2);
		assertFalse(trophy(3, "4003"));
		assertFalse(trophy(2, "101"));
		assertFalse(trophy(1, "1"));

		// a rotation ends the quiz without finish(): the choice is saved
		quiz.recreate();
		settle();
		assertEquals("5003", savedAnswer());
	}
}
