/*
 * Builds a white notification card in code: a vertical stack holding the icon with the title and
 * body, then either a multiple-choice block or a big-content block, then a row of action buttons.
 * The choice listener, updateChoiceStates and setButtonEnabledState share conditionalButton and
 * the check and radio drawables. Each tap toggles a choice on notification.mcq, redraws every
 * choice, sets the SUBMIT_MCQ button's state again and persists the notification. Lifting a finger
 * from an action button builds an intent with APNotificationActionService and starts that service.
 * The MCQ block takes precedence, so big content is shown only when mcq is null.
 */
package com.zentedor.ape;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zentedor.ape.ui.APDrawableManager;
import com.zentedor.ape.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of the card; the eight drawables below are loaded only when the notification has an MCQ,
 * and stay null otherwise.
 */
@SuppressLint("ResourceType")
final class APStandardView extends RelativeLayout {
	/**
	 * Check drawables serve questions allowing several choices and radio drawables serve
	 * single-choice ones; the disabled variants are used while the notification is locked, and for
	 * unchecked boxes also once the maximum is reached.
	 */
	Drawable checkOnDrawable;
	Drawable checkOnDisabledDrawable;
	Drawable checkOffDrawable;
	Drawable checkOffDisabledDrawable;
	Drawable radioOnDrawable;
	Drawable radioOnDisabledDrawable;
	Drawable radioOffDrawable;
	Drawable radioOffDisabledDrawable;
	ImageView iconView;
	ImageView questionImageView;
	ImageView messageImageView;
	/**
	 * Holds the last SUBMIT_MCQ button built by the constructor, or null; the choice listener
	 * reads it on every tap.
	 */
	Button conditionalButton = null;

	/**
	 * The whole view tree is built once here; after that only choice taps change what is shown.
	 */
	public APStandardView(final Context context, final APNotification notification) {
		super(context);

		/* outer layout */
		setBackgroundColor(Color.WHITE);
		// Margins, paddings and sizes given as plain ints in this class are raw pixels, not scaled
		// by density.
		RelativeLayout.LayoutParams myParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		myParams.setMargins(10, 0, 0, 0);
		setLayoutParams(myParams);

		/* vertical layout */
		LinearLayout verticalLinearLayout = new LinearLayout(context);
		verticalLinearLayout.setId(110);
		verticalLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		verticalLinearLayout.setOrientation(LinearLayout.VERTICAL);
		addView(verticalLinearLayout); // layer 1

		/* horizontal child layout */
		LinearLayout horizontalLinearLayout = new LinearLayout(context);
		horizontalLinearLayout.setId(0);
		horizontalLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Weight 5 here, 85 for the scroll area and 10 for the button row split any spare height
		// of the vertical layout in that ratio.
		LinearLayout.LayoutParams horizontalLinearLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 5);
		horizontalLinearLayoutParams.setMargins(10, 10, 10, 10);
		horizontalLinearLayout.setLayoutParams(horizontalLinearLayoutParams);
		verticalLinearLayout.addView(horizontalLinearLayout); // horizontal layout to vertical layer1

		/* App icon */
		iconView = new ImageView(context);
		iconView.setId(1);

		// AudiencePlus may not be initialised yet; without a setup the icon view is still added
		// but stays empty.
		AudiencePlus audiencePlus = AudiencePlus.getInstance();
		AudiencePlusSetup setup = audiencePlus != null ? audiencePlus.getSetup() : null;

		if (setup != null) {
			iconView.setImageResource(setup.getIconResource());
		}

		RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		iconView.setLayoutParams(iconLayoutParams);

		/* Title and text box layout */
		LinearLayout textLayout = new LinearLayout(context);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textLayoutParams.setMargins(10, 0, 0, 0);
		textLayout.setLayoutParams(textLayoutParams);

		/* Title text */
		TextView titleText = new TextView(context);
		titleText.setId(2);
		LinearLayout.LayoutParams titleTextLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleText.setText(notification.getTitle());
		titleText.setTextColor(Color.BLACK);
		titleText.setTextSize(16);
		titleText.setTypeface(null, Typeface.BOLD);
		titleText.setLayoutParams(titleTextLayoutParams);

		/* Body text */
		TextView bodyText = new TextView(context);
		bodyText.setId(3);
		LinearLayout.LayoutParams bodyTextLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		bodyText.setText(notification.getText());
		bodyText.setTextColor(Color.BLACK);
		bodyText.setTextSize(15);
		bodyText.setLayoutParams(bodyTextLayoutParams);

		/* Position these inside the vertical and horizontal layouts */
		textLayout.addView(titleText);
		textLayout.addView(bodyText);
		horizontalLinearLayout.addView(iconView);
		horizontalLinearLayout.addView(textLayout);

		// An MCQ and big content are never both shown; the MCQ wins.
		if (notification.mcq != null) {
			checkOnDrawable = APDrawableManager.getInstance().getDrawable(context, "com.zentedor.ape.ic_check_on");
			checkOnDisabledDrawable = APDrawableManager.getInstance().getDrawable(context,
					"com.zentedor.ape.ic_check_on_disabled");
			checkOffDrawable = APDrawableManager.getInstance().getDrawable(context, "com.zentedor.ape.ic_check_off");
			checkOffDisabledDrawable = APDrawableManager.getInstance().getDrawable(context,
					"com.zentedor.ape.ic_check_off_disabled");
			radioOnDrawable = APDrawableManager.getInstance().getDrawable(context, "com.zentedor.ape.ic_radio_on");
			radioOnDisabledDrawable = APDrawableManager.getInstance().getDrawable(context,
					"com.zentedor.ape.ic_radio_on_disabled");
			radioOffDrawable = APDrawableManager.getInstance().getDrawable(context, "com.zentedor.ape.ic_radio_off");
			radioOffDisabledDrawable = APDrawableManager.getInstance().getDrawable(context,
					"com.zentedor.ape.ic_radio_off_disabled");

			// Three quarters of the smallest display size minus 20 dp, all in integer pixels; for
			// example 1080 with density 3.0 gives 1080*3/4 = 810, minus 60, so 750.
			final int MAX_HEIGHT = (ScreenUtils.getSmallestDisplay(context) * 3) / 4
					- (int) (20 * ScreenUtils.getDensity(context));

			LinearLayout scrollViewWrapper = new LinearLayout(context);
			scrollViewWrapper.setOrientation(LinearLayout.VERTICAL);
			scrollViewWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 85));
			// The scroll view is fixed at MAX_HEIGHT, so the MCQ block takes that height even when
			// its content is short.
			ScrollView scrollView = new ScrollView(context);
			scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					MAX_HEIGHT, 85));
			scrollView.addView(scrollViewWrapper);
			verticalLinearLayout.addView(scrollView);

			/*
			 * Question
			 */
			String question = notification.mcq.getQuestion();

			if (question != null) {
				TextView questionText = new TextView(context);
				questionText.setId(5);
				questionText.setText(question);
				questionText.setTextColor(Color.BLACK);
				questionText.setTextSize(14);
				// LayoutParams here is RelativeLayout's inherited nested class; the LinearLayout
				// parent converts it, keeping width, height and margins.
				questionText.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				// After 10 lines the question text scrolls inside itself, within the outer scroll
				// view.
				questionText.setMaxLines(10);
				questionText.setVerticalScrollBarEnabled(true);
				questionText.setMovementMethod(new ScrollingMovementMethod());
				questionText.setPadding(10, 0, 10, 0);
				scrollViewWrapper.addView(questionText);
			}

			/*
			 * Media
			 */
			if (notification.mcq.media != null) {
				// MAX_HEIGHT with adjustViewBounds keeps a tall image inside the scroll area while
				// keeping its aspect ratio.
				questionImageView = new ImageView(context);
				questionImageView.setId(6);
				questionImageView.setAdjustViewBounds(true);

				RelativeLayout.LayoutParams questionImageViewLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				questionImageView.setLayoutParams(questionImageViewLayoutParams);
				questionImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				questionImageView.setMaxHeight(MAX_HEIGHT);
				scrollViewWrapper.addView(questionImageView);
			}

			// A view's position in this list equals the index stored as its tag, which
			// updateChoiceStates relies on when it matches views to choices.
			final List<CheckedTextView> choiceViews = new ArrayList<CheckedTextView>();
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a running AudiencePlus and its notification manager the tap is
					// ignored, so nothing is toggled, redrawn or saved.
					APNotificationManager notificationManager = null;
					AudiencePlus audiencePlus = AudiencePlus.getInstance();
					if (audiencePlus != null)
						notificationManager = audiencePlus.notificationManager;

					if (notificationManager != null) {
						// The tag is the Integer index set when the choice view was created below.
						int checkIndex = (Integer) v.getTag();

						// When several choices are allowed, a new selection is refused once the
						// maximum is reached, but an already selected choice can still be
						// unticked. Single choice skips this check so that the clear below can
						// move the answer.
						if (!notification.mcq.isSelected(checkIndex)

						&& notification.mcq.getMaxChoices() > 1 && // single
								// choice
								// act
								// like
								// radio
								// button
								notification.mcq.isMaxReached()

						) {
							return;
						}

						// Clearing first makes single choice act as a radio group: with option 2
						// chosen, tapping option 0 clears the answer and then toggles 0 on.
						if (notification.mcq.getMaxChoices() == 1) {
							notification.mcq.clear();
						}

						notification.mcq.toggleChoice(checkIndex);
						updateChoiceStates(choiceViews, notification);
						// The SUBMIT_MCQ button follows the answer's validity and the lock after each
						// change. conditionalButton may be null, which setButtonEnabledState
						// ignores.
						setButtonEnabledState(conditionalButton, notification.hasValidMcqAnswers() && !notification.locked);
						// The notification is saved after every change, so the stored answer
						// matches the screen.
						notificationManager.getDb().persistNotification(notification);
					}
				}
			};
			// All choice views share the one listener and are told apart only by their index tag.
			for (int i = 0; i < notification.mcq.getChoicesSize(); ++i) {
				CheckedTextView optionLayout = new CheckedTextView(context);
				choiceViews.add(optionLayout);
				optionLayout.setTag(i);
				optionLayout.setTextSize(18);
				optionLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				optionLayout.setPadding(50, 20, 50, 20);
				optionLayout.setOnClickListener(onClickListener);
				scrollViewWrapper.addView(optionLayout);

				optionLayout.setText(notification.mcq.getChoice(i));
			}

			// Sets the first drawables and enabled states, so stored selections and a lock show as
			// soon as the view appears.
			updateChoiceStates(choiceViews, notification);
		}
		/*
		 * Big Content
		 */
		else if (notification.bigContent != null) {

			// Same bound as in the MCQ branch; it caps both the scroll area and the image.
			final int MAX_HEIGHT = (ScreenUtils.getSmallestDisplay(context) * 3) / 4
					- (int) (20 * ScreenUtils.getDensity(context));

			LinearLayout scrollViewWrapper = new LinearLayout(context);
			scrollViewWrapper.setOrientation(LinearLayout.VERTICAL);
			scrollViewWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 85));
			// Only when both text and image exist is the content wrapped in a fixed-height scroll
			// view; a single item is added directly at its natural height, bounded by maxLines or
			// MAX_HEIGHT.
			if (notification.bigContent.image != null && notification.bigContent.text != null) {
				LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, MAX_HEIGHT, 85);
				ScrollView scrollView = new ScrollView(context);
				scrollView.setLayoutParams(scrollViewParams);
				scrollView.addView(scrollViewWrapper);
				verticalLinearLayout.addView(scrollView);
			} else {
				verticalLinearLayout.addView(scrollViewWrapper);
			}

			/*
			 * Big Text
			 */
			TextView text = null;
			if (notification.bigContent.text != null) {
				text = new TextView(context);
				// Ids 5 and 6 repeat the MCQ branch's ids, but only one of the two branches runs.
				text.setId(5);
				text.setText(notification.bigContent.text);
				text.setTextColor(Color.BLACK);
				text.setTextSize(14);
				text.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				text.setMaxLines(10);
				text.setVerticalScrollBarEnabled(true);
				text.setMovementMethod(new ScrollingMovementMethod());
				text.setPadding(10, 0, 10, 0);
			}

			/*
			 * Big Image
			 */
			if (notification.bigContent.image != null) {
				messageImageView = new ImageView(context);
				messageImageView.setId(6);
				messageImageView.setAdjustViewBounds(true);

				RelativeLayout.LayoutParams messageImageViewLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				messageImageView.setLayoutParams(messageImageViewLayoutParams);
				messageImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				messageImageView.setMaxHeight(MAX_HEIGHT);
			}

			// textFlag only sets the order. Either item may be missing.
			if (notification.bigContent.textFlag) { // text above image
				if (text != null)
					scrollViewWrapper.addView(text);
				if (messageImageView != null)
					scrollViewWrapper.addView(messageImageView);
			} else {// text at below image
				if (messageImageView != null)
					scrollViewWrapper.addView(messageImageView);
				if (text != null)
					scrollViewWrapper.addView(text);
			}
		}

		// With null actions the card has no button row, and conditionalButton keeps its null.
		if (notification.actions != null) {
			/* Buttons container */
			LinearLayout buttonsContainer = new LinearLayout(context);
			buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
			buttonsContainer
					.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT, 10));
			verticalLinearLayout.addView(buttonsContainer); // bottom set of
															// buttons

			int buttonId = 10;
			// Each counter hands out ids one after another: buttons from 10, separators from 50,
			// containers from 100. With three actions the buttons get 10, 11 and 12.
			int containerId = 100;
			int separatorId = 50;
			// If several actions are SUBMIT_MCQ, the last one is the one the choice listener updates.
			conditionalButton = null;
			for (final APNotification.Action action : notification.actions) {
				/* Button container */
				RelativeLayout button = new RelativeLayout(context);
				button.setId(containerId++);
				LinearLayout.LayoutParams buttonParams;
				buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1);

				buttonParams.setMargins(10, 10, 10, 0); // margins between
														// buttons
				button.setLayoutParams(buttonParams);
				button.setGravity(Gravity.CENTER);

				/* Buttons */
				buttonsContainer.addView(button);

				/* Horizontal bar above buttons */
				View hBar = new View(context);
				// The separator needs its id before line-up rules are built, because the button is
				// placed BELOW hBar.getId().
				hBar.setId(separatorId++);

				RelativeLayout.LayoutParams separatorParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, 2);
				separatorParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				hBar.setLayoutParams(separatorParams);
				hBar.setBackgroundColor(Color.BLACK);

				/* Button */
				final Button actionButton = new Button(context);
				actionButton.setId(buttonId++);
				RelativeLayout.LayoutParams actionButtonParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				actionButtonParams.addRule(RelativeLayout.BELOW, hBar.getId());
				actionButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				actionButton.setLayoutParams(actionButtonParams);
				actionButton.setText(action.caption);
				// The enabled state set here holds for every action except SUBMIT_MCQ, which the
				// next block sets to follow the answer's validity and the lock.
				actionButton.setEnabled(true);
				actionButton.setTextColor(Color.BLACK);
				actionButton.setTypeface(null, Typeface.BOLD);
				actionButton.setBackgroundColor(Color.WHITE);
				// a SUBMIT_MCQ action is only enabled once the MCQ has a valid answer
				if (action.type == APNotification.Action.Type.SUBMIT_MCQ) {
					conditionalButton = actionButton;
					setButtonEnabledState(conditionalButton, notification.hasValidMcqAnswers() && !notification.locked);
				}

				button.addView(hBar);// button top border
				button.addView(actionButton); // actual button

				// id counter after this button; offset by the first button id
				final int nextButtonId = buttonId;
				// Android calls onTouch only on an enabled view, so a disabled SUBMIT_MCQ button
				// starts no service.
				actionButton.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Returning true consumes every event, so the button's own press and click
						// handling never runs; the press colour and the service start happen here.
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							v.setBackgroundColor(Color.LTGRAY);
							break;
						// Every ACTION_UP starts the service; the point where the finger was
						// lifted is not checked.
						case MotionEvent.ACTION_UP:
							v.setBackgroundColor(Color.WHITE);
							// nextButtonId - 10 is the button's one-based position: the first
							// button has id 10, so the counter is 11 and 1 is passed; the third
							// passes 3.
							Intent appIntent = APNotificationActionService.createIntent(context, notification,
									"com.zentedor.ape.action.button",
									action,
									nextButtonId - 10, 0);
							context.startService(appIntent);
							break;
						default:
							break;
						}

						return true;
					}
				});
			}
		}
	}

	/**
	 * Redraws each choice from mcq. A lock greys and disables every choice. With a single choice,
	 * unselected options stay enabled so the answer can move. With several choices, unselected
	 * boxes are disabled once the maximum is reached, while selected ones stay enabled so they can
	 * be unticked. Returns without change when the list, the notification or its mcq is null.
	 */
	private void updateChoiceStates(List<CheckedTextView> choiceViews, APNotification notification) {
		if (choiceViews == null || notification == null) {
			return;
		}

		APNotification.Mcq mcq = notification.mcq;

		if (mcq == null) {
			return;
		}

		// Read once, because redrawing does not change the selection.
		boolean maxReached = mcq.isMaxReached();
		for (int i = 0; i < choiceViews.size(); ++i) {
			CheckedTextView checkBox = choiceViews.get(i);
			if (mcq.isSelected(i)) {
				if (mcq.getMaxChoices() == 1) {
					checkBox.setCheckMarkDrawable(notification.locked ? radioOnDisabledDrawable : radioOnDrawable);
				} else {
					checkBox.setCheckMarkDrawable(notification.locked ? checkOnDisabledDrawable : checkOnDrawable);
				}
				checkBox.setEnabled(!notification.locked);
				checkBox.setTextColor(notification.locked ? Color.GRAY : Color.BLACK);
			} else {
				if (mcq.getMaxChoices() == 1) {
					checkBox.setCheckMarkDrawable(notification.locked ? radioOffDisabledDrawable : radioOffDrawable);
					checkBox.setEnabled(!notification.locked);
					checkBox.setTextColor(notification.locked ? Color.GRAY : Color.BLACK);
				} else {
					checkBox.setCheckMarkDrawable((maxReached || notification.locked) ? checkOffDisabledDrawable
							: checkOffDrawable);
					// Reaching the maximum disables the box whether or not the notification is
					// locked.
					checkBox.setEnabled(maxReached ? false : !notification.locked);
					checkBox.setTextColor((maxReached || notification.locked) ? Color.GRAY : Color.BLACK);
				}
			}
		}
	}

	/**
	 * Null is allowed and ignored, for views with no SUBMIT_MCQ action.
	 */
	private void setButtonEnabledState(Button button, boolean enabled) {
		if (button != null) {
			button.setEnabled(enabled);
			// The text colour follows the state because the button background stays white in both
			// states.
			button.setTextColor(enabled ? Color.BLACK : Color.GRAY);
		}
	}
}
