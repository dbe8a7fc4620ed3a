/*
 * Builds an APNotification for campaign cid from its JSON payload. create accepts only version
 * "1.0" or a missing version and returns null otherwise. createFromJson reads each field with a
 * default, resolves title and text through the profile, and adds the optional parts: alerts,
 * button actions, a text action, and either big content or a multiple-choice question.
 * parseImageInfo and parseActionType also handle the nested objects; a malformed required part
 * throws out of create.
 */
package com.zentedor.ape;

import android.support.annotation.Nullable;

import com.zentedor.ape.json.APJSONUtils;
import com.zentedor.ape.utils.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates notifications from their JSON description.
 */
class APNotificationFactory
{
	static APNotification create(final int cid, final JSONObject aps, final APProperties profile)
	throws JSONException
	{
		// A missing "v" reads as "" and is treated like "1.0".
		final String version = APJSONUtils.getValue(aps, "v", "");

		if ("".equals(version) || "1.0".equals(version)) {
			return createFromJson(cid, aps, profile);
		}

		return null;
	}

	private static APNotification createFromJson(final int cid, final JSONObject aps, final APProperties profile)
	throws JSONException
	{
		final APNotification notification = new APNotification(cid,
				APJSONUtils.getValue(aps, "nid", 0),
				APJSONUtils.getValue(aps, "title", ""),
				APJSONUtils.getValue(aps, "text", ""));

		notification.icon = parseImageInfo(aps, "iconid");
		notification.inAppFlag = APJSONUtils.getValue(aps, "ia", false);
		// Without "xa", extraFlag is the opposite of inAppFlag: "ia": true gives false.
		notification.extraFlag = APJSONUtils.getValue(aps, "xa", ! notification.inAppFlag);
		notification.mediaContent = APJSONUtils.getValue(aps, "mc", false);

		// With no profile, title and text are kept as received.
		if (profile != null) {
			notification.title = profile.resolve(notification.title);
			notification.text = profile.resolve(notification.text);
		}

		// Unknown alert names are ignored, and an empty array leaves alert null.
		if (aps.has("al")) {
			final JSONArray alerts = aps.getJSONArray("al");

			if (alerts.length() > 0) {
				notification.alert = new APNotification.Alert();

				for (int i = 0; i < alerts.length(); ++i) {
					switch (alerts.getString(i)) {
						default:
							break;

						case "sound":
							notification.alert.sound = true;
							break;

						case "vibrate":
							notification.alert.vibrate = true;
							break;

						case "light":
							notification.alert.light = true;
							break;
					}
				}
			}
		}

		if (aps.has("ba")) {
			final JSONArray actions = aps.getJSONArray("ba");

			// Buttons keep array order. An empty array leaves actions null, and an element that is
			// not an object throws JSONException out of create.
			if (actions.length() > 0) {
				notification.actions = new ArrayList<>();

				for (int i = 0; i < actions.length(); ++i) {
					final JSONObject action = actions.getJSONObject(i);
					final APNotification.Action buttonAction = new APNotification.Action();

					buttonAction.caption = APJSONUtils.getValue(action, "caption", "");
					buttonAction.value = APJSONUtils.getValue(action, "value", "");
					buttonAction.type = parseActionType(action);
					buttonAction.args = APJSONUtils.getValue(action, "args", "");

					notification.actions.add(buttonAction);
				}
			}
		}

		if (aps.has("ta")) {
			final JSONObject action = aps.getJSONObject("ta");

			notification.textAction = new APNotification.Action();
			// A text action has no caption, only a value, type and args.
			notification.textAction.caption = "";
			notification.textAction.value = APJSONUtils.getValue(action, "value", "");
			notification.textAction.type = parseActionType(action);
			notification.textAction.args = APJSONUtils.getValue(action, "args", "");
		}

		// Big content and the question are exclusive; when both keys are present, "bc" wins.
		if (aps.has("bc")) {
			notification.bigContent = new APNotification.BigContent();

			final JSONObject bigContent = aps.getJSONObject("bc");

			// The "bct" text is read only when a profile exists; otherwise it stays unset.
			if (profile != null) {
				if (bigContent.has("bct")) {
					notification.bigContent.text = profile.resolve(bigContent.getString("bct"));
				}
			}

			notification.bigContent.image = parseImageInfo(bigContent, "bci");

			boolean textFlag = true;
			// tf defaults to true when absent.
			if(bigContent.has("tf")) {
				textFlag = bigContent.getBoolean("tf");
			}
			notification.bigContent.textFlag = textFlag;
		} else if (aps.has("mcq")) {
			JSONObject mcq = aps.getJSONObject("mcq");
			// Without a profile the question becomes "".
			String question = (profile != null ? profile.resolve(APJSONUtils.getValue(mcq, "question", "")) : "");

			// Default bounds are 1 to 8 choices; they are not checked against the number of
			// choices.
			int nMin = APJSONUtils.getValue(mcq, "min-choices", 1);
			int nMax = APJSONUtils.getValue(mcq, "max-choices", 8);

			List<String> choices = APJSONUtils.getValues(mcq, "choices", Collections.<String>emptyList());
			APNotification.ImageInfo media = null;

			final JSONObject jsonMedia = mcq.optJSONObject("media");
			if(jsonMedia != null) {
				final int nType = APJSONUtils.getValue(jsonMedia, "type", -1);

				// Only media of type 0 is read as an image; any other or missing type leaves media
				// null.
				if(nType == 0)
					media = parseImageInfo(jsonMedia, "value");
			}

			notification.mcq = new APNotification.Mcq(question, media, nMin, nMax, choices);
		}

		return notification;
	}

	@Nullable
	static APNotification.ImageInfo parseImageInfo(final JSONObject jsonObject, final String fieldName)
	{
		// An http or https value becomes a URL with an id hashed from its lower-cased form, so
		// URLs differing only in case share an id. Any other value must parse as a long, for
		// example "123" gives ImageInfo(null, 123); otherwise NumberFormatException propagates. A
		// missing field returns null.
		if (jsonObject.has(fieldName)) {
			final String iconData = APJSONUtils.getValue(jsonObject, fieldName, null);

			if (iconData != null) {
				final String  url;
				final long    iconId;

				if (iconData.startsWith("http://") || iconData.startsWith("https://")) {
					url = iconData;
					iconId = MathUtils.unsignedHash(url.toLowerCase());
				} else {
					url = null;
					iconId = Long.parseLong(iconData);
				}

				return new APNotification.ImageInfo(url, iconId);
			}
		}

		return null;
	}

	static int parseActionType(final JSONObject action)
	{
		try {
			// A numeric "type" takes precedence over "action", and negatives become NONE. Unknown
			// names, "none", a missing key or malformed JSON all give NONE.
			if (action.has("type")) {
				final int type = action.getInt("type");

				// A non-negative number is returned unchanged, whether or not it names a known
				// type.
				return (type < 0 ? APNotification.Action.Type.NONE : type);
			} else if (action.has("action")) {
				final String type = action.getString("action");

				switch (type) {
					case "open-app":
						return APNotification.Action.Type.OPEN_COMPONENT;

					case "open-url":
						return APNotification.Action.Type.OPEN_URL;

					case "close-pn":
						return APNotification.Action.Type.DISMISS;

					case "submit-state":
						return APNotification.Action.Type.SUBMIT_MCQ;

					case "none":
					default:
						return APNotification.Action.Type.NONE;
				}
			}

			return APNotification.Action.Type.NONE;	// No action given.
		} catch (JSONException e) {
			return APNotification.Action.Type.NONE;  // Invalid action.
		}
	}
}
