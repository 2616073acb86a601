/*
 * Builds a feedback form entirely in code, as a vertical layout on a translucent black background:
 * a scroll view holding the form sits above a panel with Cancel and Send buttons. setup builds the
 * form first and the button panel second. Each factory method takes its view id from the shared
 * counter id, which is incremented before every use, so ids run upward from Integer.MIN_VALUE + 1.
 * The factories also set each view's string tag, layout params and styling.
 */
package com.pelleren;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelleren.utils.PellerenUtils;

/**
 * Feedback form built entirely in code: a scrollable form above a button panel. Child views carry
 * string tags such as "pelleren_send" and "pelleren_email", which identify them without resources.
 */
public class PellerenView extends LinearLayout {
	Context context_;
	final int tv_padding = 5;
	/**
	 * Base text size in scaled pixels, since the float overload of setTextSize is used; the title
	 * uses size + 2, i.e. 18.
	 */
	float size = 16;
	/**
	 * Id counter shared by every factory call and pre-incremented, so the title, created first,
	 * gets Integer.MIN_VALUE + 1 and the Cancel button, created last, gets Integer.MIN_VALUE + 10.
	 */
	int id=Integer.MIN_VALUE;
	String form_title = "Submit Feedback";
	String email_title = "Email to reply you.";
	
	String email_hint = "Email (Optional)";
	String category_title = "Category";
	String [] categories = {"Feedback","Report a bug","Feature request","Other"};
	String feedback_title = "Feedback";
	String feedback_hint = "Write feedback here..";
	String additional_info_title = "Additional Info";
	String additional_info_checkbox = "Include Device Details with us,to better diagnosis of the problem.";
	String positive_button = "Send";
	String negative_button = "Cancel";
	String powered_by = "Powered by Pelleren,Inc";
	public PellerenView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	public PellerenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public PellerenView(Context context) {
		super(context);
		setup(context);
	}
	
	/**
	 * Runs from every constructor. The form is built before the button panel, so the panel and its
	 * two buttons take the three highest ids.
	 */
	private void setup(final Context context) 
	{
		context_ = context;
		LayoutParams match = getMatchParent();
		LayoutParams wrapWrap = getWrapContent();
		
		
		this.setPadding(10, 0, 10, 0);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setLayoutParams(wrapWrap);
		this.setBackgroundColor(0xbb000000);
		ScrollView scrollView = new ScrollView(context);
		// match is a fresh object from getMatchParent, so setting its weight affects only the
		// scroll view; the button panel added below has no weight.
		match.weight=8;
		scrollView.setLayoutParams(match);
		
		LinearLayout scrollHolder = getFeedbackForm( context);
		scrollView.addView(scrollHolder);
		this.addView(scrollView);
		
		
		// Trace: after the seven form views the counter stands at MIN_VALUE + 7, so the panel gets
		// +8, Send +9 and Cancel +10.
		LinearLayout layout = getButtonPanel(context,++id,"pelleren_button_panal");
		Button buttonPositive = getButton(context, ++id, "pelleren_send", positive_button);
		Button buttonNegative = getButton(context, ++id, "pelleren_cancel", negative_button);
		// The panel's orientation is left at the LinearLayout default, horizontal, so adding
		// Cancel first puts it on the left; both buttons have weight 1 and split the width evenly.
		layout.addView(buttonNegative);
		layout.addView(buttonPositive);
		addView(layout);
	}
	
	private LinearLayout getButtonPanel(final Context context, int id,final String tag) {
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(getMatchWrapContent());
		layout.setPadding(0, 5, 0, 5);
		layout.setBackgroundResource(android.R.color.background_dark);
		layout.setId(id);
		layout.setTag(tag);
		return layout;
	}


	private LinearLayout getFeedbackForm(final Context context ) {
		// This tags the outer view, not scrollHolder, so a lookup by "pelleren_parent" finds this
		// view.
		setTag("pelleren_parent");
		LayoutParams matchWrap = getMatchWrapContent();
		LinearLayout scrollHolder = new LinearLayout(context);
		scrollHolder.setLayoutParams(matchWrap);
		scrollHolder.setOrientation(LinearLayout.VERTICAL);
				
		// The app version is spliced into the title text; a title too long for the width is cut
		// off with an ellipsis at the end.
		TextView submitTitle =  getTextView(context,++id,"form_title",form_title.concat(" ( version-"+PellerenUtils.getAppVersion(context)+" )"));
		submitTitle.setTypeface(Typeface.DEFAULT_BOLD);
		submitTitle.setTextSize(size+2);
		submitTitle.setEllipsize(TextUtils.TruncateAt.END);
		
		scrollHolder.addView(submitTitle);
		
		View divider1 = getDivider( context, ++id, "divider1");
		scrollHolder.addView(divider1);
			
		// A single line (noLines 1) with the email keyboard; the hint marks it optional.
		EditText emailEdit = getEditView( context,++id, "pelleren_email", 1, email_hint);
		emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		scrollHolder.addView(emailEdit);
		
		Spinner spinner = getSpinner(context,++id,"pelleren_feedback_category",categories);
		scrollHolder.addView(spinner);
		
		// Fixed at five lines, because getEditView sets both the line count and the maximum to
		// noLines.
		EditText feedbackEdit = getEditView( context,++id, "pelleren_feedback", 5, feedback_hint);
		scrollHolder.addView(feedbackEdit);
		
		View divider2 = getDivider( context, ++id, "divider2");
		scrollHolder.addView(divider2);
		
		// The checkbox is created already checked, so the user must untick it to opt out.
		CheckBox checkbox = getCheckbox(context,++id,"pelleren_addinfo_checkbox",additional_info_checkbox);
		scrollHolder.addView(checkbox);
		
		return scrollHolder;
	}
	
	
	private Button getButton(final Context context,int id,final String tag,final String text)
	{
		Button button = new Button(context);
		LayoutParams params = getMatchWrapContent();
		button.setLayoutParams(params);
		button.setGravity(Gravity.CENTER);
		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setMaxLines(2);
		button.setId(id);
		button.setText(text);
		button.setTag(tag);
		// params is the same object the button already holds, so weight 1 set after
		// setLayoutParams still applies inside the horizontal panel.
		params.weight=1;
		return button;
	}
	
	TextView getTextView( final Context context, int id,final String tag,final String text)
	{
		TextView tv = new TextView(context);
		// The padding of 5 is in raw pixels, not density-independent units.
		tv.setPadding(tv_padding, tv_padding,tv_padding, tv_padding);
		tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		tv.setTextColor(Color.WHITE);
		tv.setLayoutParams(getMatchWrapContent());
		tv.setId(id);
		tv.setText(text);
		tv.setTag(tag);
		tv.setTextSize(size);
		return tv;
	}
	
	EditText getEditView( final Context context, int id,final String tag,int noLines,final String hint)
	{
		EditText editText = new EditText(context);
		editText.setLayoutParams(getMatchWrapContent());
		editText.setEms(10);
		editText.setId(id);
		editText.setTag(tag);
		// setLines fixes the height at noLines rows, and setMaxLines stops the field from growing
		// past them.
		editText.setLines(noLines);
		editText.setMaxLines(noLines);
		editText.setHint(hint);
		return editText;
	}
	
	CheckBox getCheckbox( final Context context, int id,final String tag,final String text)
	{
		CheckBox checkbox = new CheckBox(context);
		checkbox.setLayoutParams(getMatchWrapContent());
		checkbox.setId(id);
		checkbox.setTag(tag);
		checkbox.setText(text);
		checkbox.setChecked(true);
		return checkbox;
	}
	
	View getDivider( final Context context, int id,final String tag) {
		View divider = new View(context);
		// The height of 2 and the margins of 5 are raw pixels; the divider spans the full width.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
		params.setMargins(0, 5, 0, 5);
		divider.setLayoutParams(params);
		divider.setId(id);
		divider.setTag(tag);
		divider.setBackgroundColor(0xff33b5e5);
		return divider;
	}

	Spinner getSpinner( final Context context,int id,final String tag, String[] items) {
		Spinner spinner = new Spinner(context);
		spinner.setLayoutParams(getMatchWrapContent());
		spinner.setId(id);
		spinner.setTag(tag);
		// The adapter shows items with the platform's built-in spinner layouts; the first item,
		// "Feedback" for categories, is selected initially.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item,items);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		return spinner;
	}
	
	/**
	 * Each helper returns a new params object, so callers may change weight or margins without
	 * affecting other views.
	 */
	private LayoutParams getMatchParent() 
	{
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	private LayoutParams getWrapContent() 
	{
		return new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}

	private LayoutParams getMatchWrapContent() 
	{
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}
}
