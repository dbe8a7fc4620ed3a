/*
 * Shows one stored notification as a floating dialog over a dimmed window and reports when it is
 * shown and dismissed. onCreate builds the whole layout in code: a full-window RelativeLayout
 * holding a framed dialog, three shadow strips and a close button. It then takes the notification
 * from the shared notification store, either by the "nid" intent extra or from the one-shot
 * disposableNotification, marks it read and fills the standard view with the images already at
 * hand. Images delivered later arrive through onImageAvailable, because the activity connects
 * itself as a resources listener in onCreate and disconnects in onDestroy. The close button, key
 * presses and touches that no view consumes all report the dismissal through dismissNotification.
 */
package com.zentedor.ape;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zentedor.ape.ui.APDrawableManager;
import com.zentedor.ape.utils.ScreenUtils;

/**
 * Implements a floating notification.
 */
public final class APNotificationActivity extends Activity
		implements AudiencePlus.Resources.Listener
{
	/**
	 * Notification on display; it stays null until onCreate finds one, and dismissNotification,
	 * getCurrentNotificationCid and onImageAvailable read it.
	 */
	private APNotification  notification;
	private ImageView       closeButton;
	/**
	 * Content view built from the notification; onImageAvailable writes late-arriving images into
	 * its image views.
	 */
	private APStandardView  standardView;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Registered before any image lookup, so an image that finishes loading later still
		// reaches onImageAvailable; the matching disconnect is in onDestroy.
		AudiencePlus.Resources.connectListener(this);

		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final Window                window                  = getWindow();
		final WindowManager         windowManager           = (WindowManager)getSystemService(WINDOW_SERVICE);
		// Rotation 0 or 180 selects the fixed 20 px margins below, and rotation 90 or 270 selects
		// the landscapeMargin set.
		final int                   windowRotation          = windowManager.getDefaultDisplay().getRotation();
		final RelativeLayout        rl                      = new RelativeLayout(this);
		final RelativeLayout.LayoutParams rlLayoutParams    = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

		rl.setGravity(Gravity.CENTER_VERTICAL);
		int smallestDisplay = ScreenUtils.getSmallestDisplay(this);
		int biggestDisplay = ScreenUtils.getBiggestDisplay(this);
		// The dialog keeps its portrait width when rotated: on a 1080x1920 screen this gives
		// (1920-1080)/2+20 = 440, and 1920-2*440 = 1040, the same as the 1080-2*20 it gets in
		// portrait.
		int landscapeMargin = (biggestDisplay - smallestDisplay) / 2 + 20;
		// Parsed as ARGB, so the window behind the dialog is translucent black.
		window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#44000000")));
		setContentView(rl, rlLayoutParams);

		// Layout Parameters.
		final FrameLayout mainDialog = new FrameLayout(this);
		// The id lets the shadow views anchor to the dialog through BELOW, RIGHT_OF and ALIGN_*
		// rules; without it those rules find no anchor.
		mainDialog.setId(1);
		final RelativeLayout.LayoutParams mainDialogParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Aligning to both parent edges stretches the dialog across the window minus its margins,
		// despite WRAP_CONTENT.
		mainDialogParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		mainDialogParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		if(windowRotation == Surface.ROTATION_0 || windowRotation == Surface.ROTATION_180) {
			mainDialogParams.setMargins(20, 0, 20, 0);
		} else {
			mainDialogParams.setMargins(landscapeMargin, 20, landscapeMargin, 20);
		}
		mainDialog.setLayoutParams(mainDialogParams);
		// Together with the touch listener returning true, this keeps touches inside the dialog
		// from reaching onTouchEvent, which would dismiss.
		mainDialog.setClickable(true);

		rl.addView(mainDialog);

		// Shadow.
		final View shadowBottom = new View(this);
		// A 10 px strip under the dialog; with no content of its own it spreads across the width
		// left between its margins. In portrait it starts 10 px right of the dialog's left edge
		// and ends under its right edge.
		final RelativeLayout.LayoutParams shadowBottomLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 10);
		if(windowRotation == Surface.ROTATION_0 || windowRotation == Surface.ROTATION_180) {
			shadowBottomLayout.setMargins(30, 0, 20, 0);
		} else {
			// BELOW adds the dialog's 20 px bottom margin to the strip's offset, so the -20 top
			// margin pulls the strip back against the dialog.
			shadowBottomLayout.setMargins(landscapeMargin + 10, -20, landscapeMargin, 0);
		}
		shadowBottomLayout.addRule(RelativeLayout.BELOW, mainDialog.getId());
		shadowBottom.setLayoutParams(shadowBottomLayout);

		final PaintDrawable shadowBottomDrawable = new PaintDrawable();
		final RectShape shadowBottomShape = new RectShape();
		shadowBottomDrawable.setShape(shadowBottomShape);
		// The 10 matches the strip thickness.
		shadowBottomDrawable.setShaderFactory(ScreenUtils.createVerticalShadow(10));

		shadowBottom.setBackgroundDrawable(shadowBottomDrawable);
		rl.addView(shadowBottom);

		final View shadowRight = new View(this);
		final RelativeLayout.LayoutParams shadowRightLayout = new RelativeLayout.LayoutParams(10, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if(windowRotation == Surface.ROTATION_0 || windowRotation == Surface.ROTATION_180) {
			// RIGHT_OF adds the dialog's right margin to the strip's offset, so the negative left
			// margin puts the strip flush with the dialog's right edge. The top margin starts it
			// 10 px below the dialog's top, leaving the shadow offset.
			shadowRightLayout.setMargins(-20, 10, 0, 0);
		} else {
			shadowRightLayout.setMargins(-landscapeMargin, 10, 20 - landscapeMargin, 0);
		}
		shadowRightLayout.addRule(RelativeLayout.ALIGN_TOP, mainDialog.getId());
		shadowRightLayout.addRule(RelativeLayout.ALIGN_BOTTOM, mainDialog.getId());
		shadowRightLayout.addRule(RelativeLayout.RIGHT_OF, mainDialog.getId());

		shadowRight.setLayoutParams(shadowRightLayout);

		final PaintDrawable shadowRightDrawable = new PaintDrawable();
		final RectShape shadowRightShape = new RectShape();
		shadowRightDrawable.setShape(shadowRightShape);
		shadowRightDrawable.setShaderFactory(ScreenUtils.createHorizontalShadow(10));

		shadowRight.setBackgroundDrawable(shadowRightDrawable);
		rl.addView(shadowRight);

		final View shadowCorner = new View(this);
		final RelativeLayout.LayoutParams shadowCornerLayout = new RelativeLayout.LayoutParams(10, 10);
		if(windowRotation == Surface.ROTATION_0 || windowRotation == Surface.ROTATION_180) {
			// The square sits just right of the dialog, and its -10 bottom margin pushes it 10 px
			// past the dialog's bottom edge. This fills the corner where the right and bottom
			// strips would otherwise leave a gap.
			shadowCornerLayout.setMargins(-20, 0, 0, -10);
		} else {
			shadowCornerLayout.setMargins(-landscapeMargin, 0, 20 - landscapeMargin, -10);
		}
		shadowCornerLayout.addRule(RelativeLayout.RIGHT_OF, mainDialog.getId());
		shadowCornerLayout.addRule(RelativeLayout.ALIGN_BOTTOM, mainDialog.getId());
		shadowCorner.setLayoutParams(shadowCornerLayout);

		final PaintDrawable shadowCornerDrawable = new PaintDrawable();
		final RectShape shadowCornerShape = new RectShape();
		shadowCornerDrawable.setShape(shadowCornerShape);
		shadowCornerDrawable.setShaderFactory(ScreenUtils.createCornerShadow(10));

		shadowCorner.setBackgroundDrawable(shadowCornerDrawable);
		rl.addView(shadowCorner);

		// Close button.
		closeButton = new ImageView(this);

		// The cast requires the manager to return a BitmapDrawable; any other drawable throws here
		// and onCreate fails.
		final Bitmap bitmap = ((BitmapDrawable)APDrawableManager.getInstance().getDrawable(this, "com.zentedor.ape.ic_cross")).getBitmap();

		// Densities up to 2.0 get a 36 px cross and higher ones 72 px; false means scaling without
		// filtering.
		if(ScreenUtils.getDensity(this) <= 2.0F) {
			closeButton.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 36, 36, false));
		} else {
			closeButton.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 72, 72, false));
		}

		final RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Placed in the window's top-right corner, not inside the dialog; the right margin, 20 or
		// landscapeMargin, lines it up with the dialog's right edge.
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		if(windowRotation == Surface.ROTATION_0 || windowRotation == Surface.ROTATION_180) {
			closeButtonParams.setMargins(0, 0, 20, 0);
		} else {
			closeButtonParams.setMargins(0, 20, landscapeMargin, 0);
		}
		closeButton.setLayoutParams(closeButtonParams);
		rl.addView(closeButton);

		// Only ACTION_DOWN is acted on. When the notification has a text action, the action
		// service is started with the touch action string. Every event is consumed, so touches on
		// the dialog never dismiss it.
		mainDialog.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(final View v, final MotionEvent event)
			{
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// The tag is set near the end of onCreate, before the dialog can receive
						// any touch.
						final APNotification notification = (APNotification)mainDialog.getTag();
						final Context        context      = v.getContext();

						if ((notification.textAction != null)) {
							context.startService(
									APNotificationActionService.createIntent(
											context,
											APNotificationActivity.this.notification,
											"com.zentedor.ape.action.touch",
											notification.textAction,
											0,
											0));
						}
						break;
				}

				return true;
			}
		});

		// Acts on release (ACTION_UP), not on press. It reports the dismissal before finishing,
		// and it consumes every event.
		closeButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						dismissNotification();
						finish();
				}
				return true;
			}
		});

		// Declared outside the lookup so that the disposable slot can be cleared once the
		// notification is on screen.
		APNotificationDB notificationDB = null;
		final AudiencePlus        audiencePlus        = AudiencePlus.getInstance();

		if ((audiencePlus != null) && (audiencePlus.notificationManager != null)) {
			notificationDB = audiencePlus.notificationManager.getDb();
			if (notificationDB != null) {
				// -1 stands for a missing extra; an intent carrying nid 7 instead looks up
				// notificationId 7.
				final int notificationId = getIntent().getIntExtra("nid", -1);

				if (notificationId == -1) {
					notification = notificationDB.disposableNotification;
				} else {
					// Looks through every stored notification, whatever the search text and
					// filter mode show.
					notification = notificationDB.findById(notificationId);
				}

				// Nothing to show, e.g. a start without an id once the disposable one is used.
				if (notification == null) {
					finish();
					return;
				}

				// Logged on every opening, whether the notification was read before or not.
				if (audiencePlus.logManager != null) {
					audiencePlus.logManager.sendCampaignShown(notification.campaignId);
				}

				// Only an unread notification is marked read, has its status bar entry cancelled
				// and triggers notifyChanged. Reopening a read one changes nothing.
				if (notificationDB.isPending(notification)) {
					notificationDB.dismiss(notification);

					final NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
					// In-app notifications are cancelled in the status bar under id 0, and others
					// under their campaignId.
					if(notification.inAppFlag)
						notificationManager.cancel(0);
					else
						notificationManager.cancel(notification.campaignId);
					audiencePlus.notificationManager.notifyChanged();
				}
			}
		}

		// Without the SDK or its store there is nothing to show.
		if (notification == null) {
			finish();
			return;
		}

		// Create the standard view.
		standardView = createStandardView(notification);

		// Finally fill in the notification data.

		if (standardView.iconView != null) {
			final Bitmap iconImage = AudiencePlus.Resources.getImage(notification.getIconInfo());

			if (iconImage != null) {
				final Bitmap iconBitmap = ScreenUtils.scaleToAppLauncherIcon(this, iconImage);
				standardView.iconView.setImageBitmap(iconBitmap);
			}
		}

		if (standardView.messageImageView != null) {
			if (notification.bigContent != null) {
				final Bitmap messageImage = AudiencePlus.Resources.getImage(notification.bigContent.image);

				if (messageImage != null) standardView.messageImageView.setImageBitmap(messageImage);
			}
		}

		if (standardView.questionImageView != null) {
			if (notification.mcq != null) {
				final Bitmap questionImage = AudiencePlus.Resources.getImage(notification.mcq.media);

				if (questionImage != null) standardView.questionImageView.setImageBitmap(questionImage);
			}
		}

		mainDialog.setTag(notification);
		mainDialog.addView(standardView);

		mainDialog.refreshDrawableState();

		// Cleared whether the notification came from this slot or by id, so the slot is used for
		// at most one display.
		if (notificationDB != null) {
			notificationDB.disposableNotification = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		AudiencePlus.Resources.disconnectListener(this);

		super.onDestroy();
	}

	/**
	 * Does nothing without a notification. Otherwise it tells the program and log managers with
	 * the campaign and notification ids, when they exist. It neither finishes the activity nor
	 * changes the store; callers finish themselves.
	 */
	private void dismissNotification()
	{
		if (notification != null) {
			final AudiencePlus audiencePlus = AudiencePlus.getInstance();

			if (audiencePlus != null) {
				if (audiencePlus.programManager != null) {
					audiencePlus.programManager.notifyNotificationCanceled(notification.campaignId, notification.notificationId);
				}

				if (audiencePlus.logManager != null) {
					audiencePlus.logManager.sendCampaignAction(notification.campaignId, notification.notificationId);
				}
			}
		}
	}

	/**
	 * Only touches that no view consumed arrive here; the dialog and close button consume theirs,
	 * so this means a touch on the dimmed area. It dismisses on press, and the event still goes to
	 * super.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				dismissNotification();
				finish();
				break;
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Every key, not only back, reports a dismissal; super then keeps the default handling, such
	 * as back closing the activity.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		dismissNotification();

		return super.onKeyDown(keyCode, event);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private APStandardView createStandardView(final APNotification notification)
	{
		return new APStandardView(this, notification);
	}


	/**
	 * Precondition: onCreate found a notification; otherwise the field is null and this throws.
	 */
	public int getCurrentNotificationCid() {
		return notification.campaignId;
	}
	/**
	 * Can be called off the UI thread, so the update is posted with runOnUiThread. The image id is
	 * matched against the icon, then the big-content image, then the question media, and only the
	 * first match is updated. The icon is scaled to launcher size as in onCreate.
	 */
	@Override
	public void onImageAvailable(final long imageId, @NonNull final Bitmap image)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (notification != null) {
					if ((notification.icon != null) && (notification.icon.imageId == imageId)) {
						final Bitmap iconBitmap = ScreenUtils.scaleToAppLauncherIcon(APNotificationActivity.this, image);

						standardView.iconView.setImageBitmap(iconBitmap);
					} else if ((notification.bigContent != null) && (notification.bigContent.image != null) &&
					           (notification.bigContent.image.imageId == imageId)) {
						standardView.messageImageView.setImageBitmap(image);
					} else if ((notification.mcq != null) && (notification.mcq.media != null) &&
					           (notification.mcq.media.imageId == imageId)) {
						standardView.questionImageView.setImageBitmap(image);
					}
				}
			}
		});
	}
}
