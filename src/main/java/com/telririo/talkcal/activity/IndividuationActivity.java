/*
 * Lets the user set personal preferences: times for morning, noon, afternoon and night, the first
 * day of the week, a time zone, and home and company places. loadView builds one row per key from
 * the values SpUtils stores, putting a default in place of "NOTSET". Each row remembers its key
 * and position in text hints. Tapping a time row opens a single-choice dialog, and the pick is
 * held in the individuation map. The commit button writes every held pick through SpUtils and
 * closes. The back button closes and drops them.
 */
package com.telririo.talkcal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telririo.talkcal.utils.SpUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class IndividuationActivity extends Activity{
    
    /**
     * Each key's position in this list is the id that the click handler switches on, so reordering
     * it changes which dialog a row opens.
     */
    private List<String> timeIndiv = Arrays.asList("INDIV_MORNING","INDIV_NOON","INDIV_AFTERNOON","INDIV_NIGHT","INDIV_WEEKSTART","INDIV_TIMEZONE");
    private List<String> locationIndiv = Arrays.asList("INDIV_HOME","INDIV_COMPANY");
    /**
     * Options go in 15-minute steps with four per hour. The index formulas in the click handler
     * depend on this layout.
     */
    private String[] morningGroup = {"6点","6点15分","6点30分","6点45分","7点","7点15分","7点30分","7点45分",
    						        "8点","8点15分","8点30分","8点45分","9点","9点15分","9点30分","9点45分","10点"};
    private String[] noonGroup = {"10点30分","10点45分","11点","11点15分","11点30分","11点45分",
			                     "12点","12点15分","12点30分","12点45分","13点","13点15分","13点30","13点45分","14点"};
    private String[] nightGroup = {"19点","19点15分","19点30分","19点45分","20点","20点15分","20点30分","20点45分",
		                          "21点","21点15分","21点30","21点45分","22点","22点15分","22点30"};
    private String[] afternoonGroup = {"14点","14点15分","14点30分","14点45分","15点","15点15分","15点30分","15点45分",
		                          "16点","16点15分","16点30","16点45分","17点","17点15分","17点30"};
    /**
     * Option list for the time-zone dialog; picks are stored as these IDs.
     */
    private String[] timezoneIds = TimeZone.getAvailableIDs();
    private Context context;
    
    private LinearLayout timeLin;
    private LinearLayout locationLin;
    private LayoutInflater inflater;
    private AlertDialog dialog;
    private DatePicker datePicker;
    private TimePicker timePicker;
    
    private Button backBtn,commitBtn;
    /**
     * Changes waiting to be saved, keyed by preference key. A key picked again keeps only its
     * latest value.
     */
    private HashMap<String,String> individuation = new HashMap<String,String>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.individution_layout);
        init();
        setListener();
        loadView();
    }
    
    private void init(){
        context = this;
    	timeLin = (LinearLayout) findViewById(R.id.time_indiv_lin);
        locationLin =  (LinearLayout) findViewById(R.id.location_indiv_lin);
        inflater =  (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        backBtn = (Button) findViewById(R.id.btn_back);
        commitBtn = (Button) findViewById(R.id.btn_commit);
    }
    
    private void setListener(){
    	backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	commitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only keys changed in this session are written, and nothing is saved until commit
				// is pressed.
				for(String key:individuation.keySet()){
					SpUtils.setIndividuation(key, individuation.get(key));
				}
				finish();
			}
		});
    }

    
    private void loadView(){
       // Rows are cleared first so that calling loadView again rebuilds them without duplicates.
       timeLin.removeAllViews();
       for(int i=0;i<timeIndiv.size();i++){
    	   // Time rows get group 0, which is the only group the click handler opens dialogs for.
    	   View view = createItemView(i,timeIndiv,0);
           timeLin.addView(view);
       }
       locationLin.removeAllViews();
       for(int i=0;i<locationIndiv.size();i++){
    	   // Location rows get group 1. Taps on them match no case, so nothing happens.
    	   View view = createItemView(i,locationIndiv,1);
           locationLin.addView(view);
       }
    }

    private View createItemView(int id,List<String> list,int group_id){
    	View view=inflater.inflate(R.layout.individution_item_layout, null);
        view.setId(id);
        final TextView keyLabel = (TextView) view.findViewById(R.id.property_key);
        final TextView valueLabel = (TextView) view.findViewById(R.id.property_value);
        final TextView modifiedLabel = (TextView) view.findViewById(R.id.property_modified);
        valueLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// hint holds "group|id" of the clicked item
				String hint = valueLabel.getHint().toString();
				// If the hint has no "|", substring throws, and the catch below just logs it.
				int splitId = hint.indexOf("|");
				Log.v("hint", hint);
				try {
					int group = Integer.parseInt(hint.substring(0, splitId));
					int id = Integer.parseInt(hint.substring(splitId+1));
					switch (group) {
					case 0:
						switch (id) {
						case 0:
							// Removing 点 and 分 leaves hour and minute digits. A bare hour such as
							// "8" becomes 800. "7点15分" gives 715, so (715-600)/100*4 + 15/15 = 5,
							// which is morningGroup[5].
							int time = Integer.parseInt(valueLabel.getText().toString().replace("点", "").replace("分", ""));
							if(time <=10) time*=100;
							int selected = (time-600)/100*4+(time%100)/15;
							new AlertDialog.Builder(context)
							.setTitle("设置上午")
							.setSingleChoiceItems(morningGroup, selected, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									valueLabel.setText(morningGroup[which]);
									modifiedLabel.setVisibility(View.VISIBLE);
									// The row's key is read from keyLabel's hint, which
									// createItemView set to the preference key.
									individuation.put(keyLabel.getHint().toString(), valueLabel.getText().toString());
									dialog.dismiss();
								}
							})
							.setNegativeButton("取消", null)
							.show();
					
							break;
						case 1:
							time = Integer.parseInt(valueLabel.getText().toString().replace("点", "").replace("分", ""));
							// The value is shifted so that 10:00 counts as zero. "12点" gives 200,
							// so the index is 8+0-2 = 6, which is "12点". The -2 is there because
							// the list starts at 10:30.
							if(time >=100) time-=1000;
							else time = time*100-1000;
							selected = time/100*4+(time%100)/15-2;
							new AlertDialog.Builder(context)
							.setTitle("设置中午")
							.setSingleChoiceItems(noonGroup, selected, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									valueLabel.setText(noonGroup[which]);
									modifiedLabel.setVisibility(View.VISIBLE);
									individuation.put(keyLabel.getHint().toString(), valueLabel.getText().toString());
									dialog.dismiss();
								}
							})
							.setNegativeButton("取消", null)
							.show();
						    
							break;
						case 2:
							time = Integer.parseInt(valueLabel.getText().toString().replace("点", "").replace("分", ""));
							// The value is shifted from 14:00. "16点" gives 200, so the index is 8,
							// which is afternoonGroup[8], "16点".
							if(time >=100) time-=1400;
							else time = time*100-1400;
							selected = time/100*4+(time%100)/15;
							new AlertDialog.Builder(context)
							.setTitle("设置下午")
							.setSingleChoiceItems(afternoonGroup, selected, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									valueLabel.setText(afternoonGroup[which]);
									modifiedLabel.setVisibility(View.VISIBLE);
									individuation.put(keyLabel.getHint().toString(), valueLabel.getText().toString());
									dialog.dismiss();
								}
							})
							.setNegativeButton("取消", null)
							.show();
					    
							break;	
						case 3:
							time = Integer.parseInt(valueLabel.getText().toString().replace("点", "").replace("分", ""));
							// The value is shifted from 19:00. "21点" gives 200, so the index is 8,
							// which is nightGroup[8], "21点".
							if(time >=100) time-=1900;
							else time = time*100-1900;
							selected = time/100*4+(time%100)/15;
							new AlertDialog.Builder(context)
							.setTitle("设置晚上")
							.setSingleChoiceItems(nightGroup, selected, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									valueLabel.setText(nightGroup[which]);
									modifiedLabel.setVisibility(View.VISIBLE);
									individuation.put(keyLabel.getHint().toString(), valueLabel.getText().toString());
									dialog.dismiss();
								}
							})
							.setNegativeButton("取消", null)
							.show();
					    
							break;	
						case 4:
							String weekString = valueLabel.getText().toString();
							int index = -1;
							// Any other text leaves index at -1, so the dialog opens with nothing
							// preselected.
							if(weekString.equals("周一")) index = 1; else if(weekString.equals("周日")) index = 0;
							new AlertDialog.Builder(context)
							.setTitle("设置每周开始")
							.setSingleChoiceItems(new String[]{"周日","周一"}, index, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									valueLabel.setText(which == 0?"周日":"周一");
									modifiedLabel.setVisibility(View.VISIBLE);
									individuation.put(keyLabel.getHint().toString(), valueLabel.getText().toString());
									dialog.dismiss();
								}
							})
							.setNegativeButton("取消", null)
							.show();
					
							break;	
						case 5:
							new AlertDialog.Builder(context)
							.setTitle("设时区")
							.setSingleChoiceItems(timezoneIds, -1, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									valueLabel.setText(timezoneIds[which]);
									modifiedLabel.setVisibility(View.VISIBLE);
									individuation.put(keyLabel.getHint().toString(), valueLabel.getText().toString());
									dialog.dismiss();
								}
							})
							.setNegativeButton("取消", null)
							.show();
					
							break;
						}
						break;
					}
				} catch (Exception e) {
					// A number that cannot be parsed ends up here, and no dialog opens.
					Log.v("error", "Error");
				}
			}
        });
        
        String key = list.get(id);
        String name="";
        // "NOTSET" marks a key that was never saved. The branches below swap it for a default
        // before showing it.
        String value = SpUtils.getIndividuation(key);
         
        if(key.equals("INDIV_MORNING")){
       	 name="上午";
         if(value.equals("NOTSET")) value="8点";
        }else if(key.equals("INDIV_NOON")){
       		name="中午";
            if(value.equals("NOTSET")) value="12点";
        }else if(key.equals("INDIV_NIGHT")){
       		name="晚上";
            if(value.equals("NOTSET")) value="21点";
        }else if(key.equals("INDIV_AFTERNOON")){
       		name="下午";
            if(value.equals("NOTSET")) value="16点";
       	}else if(key.equals("INDIV_WEEKSTART")){
       		name="每周开始";
            if(value.equals("NOTSET")) value="周一";
        }else if(key.equals("INDIV_TIMEZONE")){
       		name="时区";
            if(value.equals("NOTSET")) value=TimeZone.getDefault().getID();
        }
        else if(key.equals("INDIV_HOME")){
       		name="家";
            if(value.equals("NOTSET")) value="未设置";
        }else if(key.equals("INDIV_COMPANY")){
       		name="公司";
            if(value.equals("NOTSET")) value="未设置";
        }
   	 
   	 keyLabel.setText(name);
        // The hints carry the row's identity: keyLabel holds the preference key, and valueLabel
        // holds "group|id" for the click handler to parse.
        keyLabel.setHint(key);
        valueLabel.setText(value);
        valueLabel.setHint(group_id + "|" + id);
       return view;
    }
}
