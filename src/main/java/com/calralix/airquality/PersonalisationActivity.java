/*
 * Lets the user set five binary choices by tapping or swiping five image buttons, then saves them
 * to UserPreferences. onCreate reads whether it was launched for a result, copies any saved
 * choices over the defaults, then wires the option and start buttons. One ButtonTouchListener
 * serves all five buttons. Each button's tag holds its index into user_choices, and switchImage
 * updates both that entry and the button image. The start button saves the array and either
 * returns RESULT_OK to the caller or opens MainContentActivity.
 */
package com.calralix.airquality;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calralix.airquality.utilities.DataCache;
import com.calralix.airquality.utilities.UserPreferences;
import com.baidu.mobstat.StatService;

public class PersonalisationActivity extends Activity {
	
	/**
	 * Classifies each touch by horizontal travel between down and up: more than MIN_DISTANCE is a
	 * swipe, anything else a tap. x1 and x2 are activity fields shared by all five buttons.
	 * Example: down at 100 and up at 90 gives deltaX -10, whose size exceeds 5 with x1 > x2, so
	 * SLIDE_LEFT; up at 103 gives 3, so TOGGLE.
	 */
	private class ButtonTouchListener implements View.OnTouchListener {
		@Override
	    public boolean onTouch(View v, MotionEvent event) {
	        switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN: {
	                x1 = event.getX();
	                break;
	            }
	            case MotionEvent.ACTION_UP: {
	                x2 = event.getX();
	                float deltaX = x2 - x1;
	                if (Math.abs(deltaX) > MIN_DISTANCE)
	                {
	                	if(x1 > x2)
	                		switchImage(v, SLIDE_LEFT);
	                	else
	                		switchImage(v, SLIDE_RIGHT);
	                }
	                else
	                {
	                    // short movement is treated as a tap
	                	switchImage(v, TOGGLE);
	                }
	                break;
	            }   
	        }
	        // Consuming every event, moves included, means the choice changes only on ACTION_UP
	        // and the buttons get no separate click handling.
	        return true;
	    }
	}
	UserPreferences pref;
	
	ImageView button_personalise_1;
	ImageView button_personalise_2;
	ImageView button_personalise_3;
	ImageView button_personalise_4;
	ImageView button_personalise_5;
	
	/**
	 * One 0/1 entry per button, indexed by the button's tag; these defaults stay when nothing was
	 * saved. Entry 4 means male when 1 and female when 0; the others mean yes when 1 and no when
	 * 0.
	 */
	int[] user_choices = { 1, 1, 0, 0, 0 };
	float x1 = 0;
	float x2 = 0;
	int MIN_DISTANCE = 5;
	int TOGGLE = 0;
	int SLIDE_RIGHT = 1;
	int SLIDE_LEFT = 2;
	
	ButtonTouchListener touch_listener;
	
	TextView button_start;
	
	//If invoked through startActivityForResult
	boolean for_result = false;
	public final static int FOR_RESULT = 1;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personalisation);
        
        //Retrieve action
        Bundle data = getIntent().getExtras();
        // Missing extras, or an ACTION other than FOR_RESULT, leave for_result false, so the start
        // button then opens the main screen.
        if(data != null && data.getInt("ACTION", 0) == FOR_RESULT) {
        	for_result = true;
        }
        
        //User preferences
        pref = ((MainApplication)getApplicationContext()).userpref;
        
        //Retrieve saved choices
        int[] saved_choices = pref.getPersonalisedChoices();
        if(saved_choices != null) {        	
	        // Copies by this array's length, so a saved array needs at least five entries.
	        for(int i=0,l=user_choices.length;i<l;i++) {
	        	user_choices[i] = saved_choices[i];
	        }
        }
        
        setupOptionButtons();
        setupStartButton();
    }
	
	private void setupStartButton() {
		button_start = (TextView)findViewById(R.id.button_start);
		button_start.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				pref.setPersonalisedChoices(user_choices);
				// Choices are already saved on both paths. Result mode returns to the caller
				// instead of opening the main screen.
				if(for_result) {
					new DataCache(PersonalisationActivity.this).resetFetchTime();
					setResult(Activity.RESULT_OK);
					finish();
					return;
				}
				Intent i = new Intent();
				i.setClass(PersonalisationActivity.this, MainContentActivity.class);
				startActivity(i);
				finish();
			}
		});
		if(for_result) {
			button_start.setText(R.string.personalise_finish);
		}
		else {
			button_start.setText(R.string.personalise_start);
		}
	}

	private void setupOptionButtons() {
		button_personalise_1 = (ImageView)findViewById(R.id.button_personalise_1);
		button_personalise_2 = (ImageView)findViewById(R.id.button_personalise_2);
		button_personalise_3 = (ImageView)findViewById(R.id.button_personalise_3);
		button_personalise_4 = (ImageView)findViewById(R.id.button_personalise_4);
		button_personalise_5 = (ImageView)findViewById(R.id.button_personalise_5);

		// Tags are the indices into user_choices that switchImage reads back, so they must match
		// the order used in setImages.
		button_personalise_1.setTag(0);
		button_personalise_2.setTag(1);
		button_personalise_3.setTag(2);
		button_personalise_4.setTag(3);
		button_personalise_5.setTag(4);

		setImages();

		touch_listener = new ButtonTouchListener();
		button_personalise_1.setOnTouchListener(touch_listener);
		button_personalise_2.setOnTouchListener(touch_listener);
		button_personalise_3.setOnTouchListener(touch_listener);
		button_personalise_4.setOnTouchListener(touch_listener);
		button_personalise_5.setOnTouchListener(touch_listener);
	}

	private void setImages() {
		if (user_choices[0] == 1) {
			button_personalise_1.setImageResource(R.drawable.personalise_button_yes);
		} else {
			button_personalise_1.setImageResource(R.drawable.personalise_button_no);
		}

		if (user_choices[1] == 1) {
			button_personalise_2.setImageResource(R.drawable.personalise_button_yes);
		} else {
			button_personalise_2.setImageResource(R.drawable.personalise_button_no);
		}
		
		if (user_choices[2] == 1) {
			button_personalise_3.setImageResource(R.drawable.personalise_button_yes);
		} else {
			button_personalise_3.setImageResource (R.drawable.personalise_button_no);
		}

		if (user_choices[3] == 1) {
			button_personalise_4.setImageResource(R.drawable.personalise_button_yes);
		} else {
			button_personalise_4.setImageResource (R.drawable.personalise_button_no);
		}

		if (user_choices[4] == 1) {
			button_personalise_5.setImageResource(R.drawable.personalise_button_male);
		} else {
			button_personalise_5.setImageResource (R.drawable.personalise_button_female);
		}

	}

	private void switchImage(View v, int action) {
		int button_id = (Integer) v.getTag();
		
		// A tap becomes the swipe that flips the current value: 1 becomes SLIDE_RIGHT, which
		// stores 0, and 0 becomes SLIDE_LEFT, which stores 1.
		if(action == TOGGLE) {
			if (user_choices[button_id] == 1) {
				action = SLIDE_RIGHT;
			} else {
				action = SLIDE_LEFT;
			}
		}
		
		// Index 4 is the gender choice with male and female images, while the other four use yes
		// and no images; in both cases SLIDE_LEFT stores 1.
		if(button_id == 4) {
			if (action == SLIDE_LEFT) {
				((ImageView) v).setImageResource(R.drawable.personalise_button_male);
				user_choices[4] = 1;
			} 
			else {
				((ImageView) v).setImageResource(R.drawable.personalise_button_female);
				user_choices[4] = 0;
			}
		}
		else {
			if (action == SLIDE_LEFT) {
				((ImageView) v).setImageResource(R.drawable.personalise_button_yes);
				user_choices[button_id] = 1;
			} else {
				((ImageView) v).setImageResource(R.drawable.personalise_button_no);
				user_choices[button_id] = 0;
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(this, "Personalization");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "Personalization");
	}
}
