/*
 * Binds a list of answer maps to row_answer rows for TaskAnswerActivity. Each row shows the answer
 * text rendered from HTML and a correct or incorrect mark chosen from "answer_correct". On every
 * bind it asks the activity for the currently selected answer id, so the mark follows the
 * selection whenever the list is redrawn.
 */
package cds.app.mav.view.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cds.app.mav.R;
import cds.app.mav.view.TaskAnswerActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class AnswerAdapter extends ArrayAdapter{
	private ArrayList<HashMap<String, Object>> answers;
	private LayoutInflater inflater=null;
    
    private TaskAnswerActivity activity;
    
    /**
     * The activity serves both as the adapter's context and as the source of the selected answer
     * id read in getView.
     */
    public AnswerAdapter(TaskAnswerActivity activity, ArrayList<HashMap<String, Object>> answers){
    	super(activity, R.layout.row_answer, answers);
    	this.activity = activity;
    	this.answers = answers;
    	this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public HashMap<String, Object> getAnswer(int position){
    	return answers.get(position);
	}
    
    public int getCount() {
        return answers==null ? 0 : answers.size();
    } 
    
    public Object getItem(int position) { 
    	return getAnswer(position);
    } 
    
    /**
     * Row ids are just positions, so they are not stable if the list changes.
     */
    public long getItemId(int position) {
        return position;
    } 
 
    public View getView(int position, View convertView, ViewGroup parent){
        View vi = convertView;
        // Only a fresh row is inflated; a recycled convertView is rebound in place, so each field
        // below must be set on every call.
        if(convertView==null){
            vi = inflater.inflate(R.layout.row_answer, parent, false);
        }
        
        HashMap<String, Object> answer = answers.get(position);
        
        
        // A null answer leaves the text view untouched.
        String answer_answer = (String)answer.get("answer_answer");
        if(answer_answer != null){
        	((TextView) vi.findViewById(R.id.txtAnswerRowAns)).setText(Html.fromHtml(answer_answer));
        }
        // Only the exact string "1" counts as correct; "0", "true" or any other value gives the
        // incorrect mark.
        boolean isCorrect = ((String)answer.get("answer_correct")).equals("1");
        ImageView ansCorrect = (ImageView) vi.findViewById(R.id.imgAnswerRowCorrect);
        if(isCorrect){
        	ansCorrect.setImageResource(R.drawable.ic_stat_correct);
        }else{
        	ansCorrect.setImageResource(R.drawable.ic_stat_incorrect);
        }
        
        // the correct/incorrect mark is only shown on the answer the user picked
        String selected_id = activity.getSelectedAnswerId();
        String external_id = (String)answer.get("external_id");
        // A null selection hides the mark on every row; external_id is compared as a string.
        if(selected_id != null && selected_id.equals(external_id)){
        	ansCorrect.setVisibility(View.VISIBLE);
        }else{
        	ansCorrect.setVisibility(View.GONE);
        }
        
        return vi;
    }
}
