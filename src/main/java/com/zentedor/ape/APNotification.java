/*
 * Models a notification and converts it to and from JSON text. toJson always writes format version
 * 2, with dates in local time and optional icon, big content, multiple-choice question and action
 * entries. fromJson reads the same keys and treats data without a version key as version 1, where
 * the icon and big-content image are skipped. The nested Mcq keeps selected choices as a bitmask
 * in an int, which getTrackingJson and hasValidMcqAnswers read back.
 */
package com.zentedor.ape;

import com.zentedor.ape.json.APJSONUtils;
import com.zentedor.ape.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class APNotification {
	Date createdDate = null;
	Date endDate = null;
	/**
	 * New notifications start unread; fromJson replaces this only when the stored object has an
	 * unread key.
	 */
	Boolean unread = true;
	/**
	 * APNotificationActionService sets this to true and persists the notification after a
	 * multiple-choice submission.
	 */
	boolean locked = false;

	int campaignId = 0;
	int notificationId = 0;

	ImageInfo icon = null;
	String title = "";
	String text = "";

	Boolean inAppFlag = false;
	Boolean extraFlag = true;

	Boolean mediaContent = false;
	BigContent bigContent = null;
	Mcq mcq = null;
	List<Action> actions = null;

	Action textAction = null;

	Alert alert = null;
	
	public ImageInfo getIconInfo() {
		return icon;
	}
	
	APNotification(int campaignId, int notificationId, String title, String text, Date endDate) {
		this.campaignId = campaignId;
		this.notificationId = notificationId;
		this.title = title;
		this.text = text;

		// Creation time is set to now; fromJson overwrites it with the stored date when one is
		// present.
		this.createdDate = new Date();
		this.endDate = endDate;
	}

	APNotification(int campaignId, int notificationId, String title, String text) {
		this(campaignId, notificationId, title, text, null);
	}

	/**
	 * Returns null instead of throwing when any put fails, so callers must check for null. When
	 * BigContent.toJson returns null, the org.json put removes the bc key, so empty big content is
	 * not stored.
	 */
	static String toJson(APNotification notification) {
		JSONObject o = new JSONObject();
		try {
			o.put("version", 2);
			o.put("date", DateUtils.format(notification.createdDate, DateUtils.Zone.LOCAL));
			o.put("endDate", DateUtils.format(notification.endDate, DateUtils.Zone.LOCAL));
			o.put("unread", notification.unread);
			o.put("locked", notification.locked);

			o.put("cid", notification.campaignId);
			o.put("nid", notification.notificationId);

			o.put("title", notification.title);
			o.put("text", notification.text);

			o.put("ia", notification.inAppFlag);

			o.put("xa", notification.extraFlag);

			o.put("mc", notification.mediaContent);

			if (notification.icon != null) {
				o.put("iconurl", notification.icon.url);
				o.put("iconid", notification.icon.imageId);
			}

			if (notification.bigContent != null)
				o.put("bc", notification.bigContent.toJson());

			if (notification.mcq != null)
				o.put("mcq", notification.mcq.toJson());

			if (notification.actions != null) {
				JSONArray jActions = new JSONArray();
				for (Action action : notification.actions) {
					jActions.put(action.toJson());
				}
				o.put("ba", jActions);
			}

			if (notification.textAction != null)
				o.put("ta", notification.textAction.toJson());
		} catch (JSONException e) {
			return null;
		}

		return o.toString();
	}

	/**
	 * cid, nid, title and text, and later ia, xa and mc, are read with throwing getters, so a
	 * single missing key makes the whole parse fail with JSONException.
	 */
	static APNotification fromJson(String s) throws JSONException {
		JSONObject o = new JSONObject(s);
		int campaignId = o.getInt("cid");
		int notificationId = o.getInt("nid");
		String title = o.getString("title");
		String text = o.getString("text");

		APNotification notification = new APNotification(campaignId, notificationId, title, text);
		// An object without a version key is read as version 1, which changes how the icon and big
		// content load.
		int version = 1;
		if (o.has("version")) {
			version = o.getInt("version");
		}

		if (o.has("date")) {
			notification.createdDate = DateUtils.parse(APJSONUtils.getValue(o, "date", null));
		}

		if (o.has("endDate")) {
			notification.endDate = DateUtils.parse(APJSONUtils.getValue(o, "endDate", null));
		}

		if (o.has("unread")) {
			notification.unread = o.getBoolean("unread");
		}
		
		notification.locked = APJSONUtils.getValue(o, "locked", false);

		// The icon is read only for version 2; an iconid present in version 1 data is ignored.
		if (o.has("iconid") && version == 2) {
			String iconUrl = APJSONUtils.getValue(o, "iconurl", null);
			long imageId = o.getLong("iconid");

			notification.icon = new ImageInfo(iconUrl, imageId);
		}

		notification.inAppFlag = o.getBoolean("ia");
		notification.extraFlag = o.getBoolean("xa");
		notification.mediaContent = o.getBoolean("mc");

		if (o.has("bc")) {
			JSONObject jBigContent = o.getJSONObject("bc");

			notification.bigContent = new BigContent();
			notification.bigContent.fromJson(jBigContent, version);
		}

		if (o.has("mcq")) {
			JSONObject jMcq = o.getJSONObject("mcq");

			notification.mcq = new Mcq();
			notification.mcq.fromJson(jMcq, version);
		}

		if (o.has("ba")) {
			JSONArray jActions = o.getJSONArray("ba");

			notification.actions = new ArrayList<APNotification.Action>();
			for (int i = 0; i < jActions.length(); i++) {
				JSONObject jAction = jActions.getJSONObject(i);
				Action action = new Action();
				action.fromJson(jAction);

				notification.actions.add(action);
			}
		}

		if (o.has("ta")) {
			JSONObject jTextAction = o.getJSONObject("ta");
			notification.textAction = new Action();
			notification.textAction.fromJson(jTextAction);
		}

		return notification;
	}

	Date getCreatedDate() {
		return createdDate;
	}

	int getCampaignId() {
		return campaignId;
	}

	String getTitle() {
		return title;
	}

	String getText() {
		return text;
	}

	/**
	 * Only a multiple-choice question yields tracking data: answers 5 gives
	 * {"nt":"mcq","ns":{"answers":5}}. Without an Mcq the result is an empty string.
	 */
	String getTrackingJson() {
		String type = null;
		String state = null;

		if (mcq != null) {
			type = "mcq";
			state = mcq.toAnswersJson();
		}

		if (type != null && state != null) {
			return String.format("{\"nt\":\"%s\",\"ns\":%s}", type, state);
		}

		return "";
	}

	boolean hasValidMcqAnswers() {
		return mcq != null && mcq.hasValidAnswerCount();
	}

	static class ImageInfo {
		String url;
		long imageId;

		ImageInfo(String url, long imageId) {
			this.url = url;
			this.imageId = imageId;
		}
	}

	static class BigContent {
		String text = null;
		ImageInfo image = null;
		boolean textFlag = true;

		/**
		 * For version 2 an ImageInfo is always created, with the fallbacks null and 0L when the
		 * keys are absent; version 1 leaves image null.
		 */
		void fromJson(JSONObject o, int version) throws JSONException {
			if (version == 2) {
				String imageUrl = APJSONUtils.getValue(o, "imageurl", null);
				long imageId = APJSONUtils.getValue(o, "imageid", 0L);
				image = new ImageInfo(imageUrl, imageId);
			}

			if (o.has("text")) {
				text = o.getString("text");
			}

			if (o.has("tf")) {
				textFlag = o.getBoolean("tf");
			}
		}

		/**
		 * Returns null when there is neither image nor text, before tf is written; the caller then
		 * drops the bc key.
		 */
		JSONObject toJson() throws JSONException {
			JSONObject o = new JSONObject();

			if (image != null) {
				o.put("imageurl", image.url);
				o.put("imageid", image.imageId);
			}

			if (text != null) {
				o.put("text", text);
			}

			if (image == null && text == null) {
				return null;
			}

			o.put("tf", textFlag);

			return o;
		}
		
		public String getImageUrl() {
			return image != null ? image.url : null;
		}
		
		/**
		 * -1 marks that there is no image; Mcq.getMediaId uses the same value.
		 */
		public long getImageId() {
			return image != null ? image.imageId : -1;
		}
	}

	static class Alert {
		boolean sound = false;
		boolean vibrate = false;
		boolean light = false;
	}

	static class Action {
		/**
		 * These integer codes are stored in the type key and matched by the switch in
		 * APNotificationActionService.
		 */
		static class Type {
			static final int NONE = 0;
			static final int OPEN_COMPONENT = 1;
			static final int OPEN_URL = 2;
			static final int DISMISS = 3;
			static final int SUBMIT_MCQ = 5;
		}

		int type = Type.NONE;
		String caption = "";
		String value = "";
		String args = "";

		JSONObject toJson() throws JSONException {
			JSONObject o = new JSONObject();

			o.put("type", this.type);
			o.put("caption", this.caption);
			o.put("value", this.value);
			o.put("args", this.args);

			return o;
		}

		void fromJson(JSONObject o) throws JSONException {
			this.type = APJSONUtils.getValue(o, "type", Type.NONE);
			this.caption = APJSONUtils.getValue(o, "caption", "");
			this.value = APJSONUtils.getValue(o, "value", "");
			this.args = APJSONUtils.getValue(o, "args", "");
		}
	}

	static class Mcq {
		private String question;

		ImageInfo media = null;

		private int minChoices;
		private int maxChoices;

		private List<String> choices = null;

		private int answers = 0;

		Mcq(String question, ImageInfo media, int min, int max, List<String> choices) {
			this.question = question;
			this.media = media;
			this.minChoices = min;
			this.maxChoices = max;

			this.choices = choices;
		}

		Mcq() {
			this(null, null, 0, 0, null);
		}

		String getMediaUrl() {
			return media != null ? media.url : null;
		}

		long getMediaId() {
			return media != null ? media.imageId : -1;
		}

		/**
		 * Media is kept only when its type is 0 (image). Missing keys fall back to a minimum of 1
		 * and a maximum of 8 choices, no choices and no answers.
		 */
		void fromJson(JSONObject o, int version) {
			question = APJSONUtils.getValue(o, "question", "");

			JSONObject jMedia = o.optJSONObject("media");

			if (jMedia != null) {
				if (APJSONUtils.getValue(jMedia, "type", -1) == 0 /* image */)
					media = APNotificationFactory.parseImageInfo(jMedia, "value");
			}

			minChoices = APJSONUtils.getValue(o, "min-choices", 1);
			maxChoices = APJSONUtils.getValue(o, "max-choices", 8);

			choices = APJSONUtils.getValues(o, "choices", Collections.<String> emptyList());

			answers = APJSONUtils.getValue(o, "answers", 0);
		}

		/**
		 * Media is written as its URL, or as the image id in text when the URL is null; fromJson
		 * reads it back through APNotificationFactory.parseImageInfo on the value key.
		 */
		JSONObject toJson() throws JSONException {
			JSONObject o = new JSONObject();

			o.put("question", question);

			if (media != null) {
				JSONObject jMedia = new JSONObject();
				o.put("media", jMedia);
				jMedia.put("type", 0);
				jMedia.put("value", media.url != null ? media.url : String.valueOf(media.imageId));
			}

			o.put("min-choices", minChoices);
			o.put("max-choices", maxChoices);

			o.put("choices", new JSONArray(choices));

			o.put("answers", answers);

			return o;
		}

		String toAnswersJson() {
			return String.format("{\"answers\":%s}", answers);
		}

		/**
		 * Counts the set bits: answers 0b1010 has 2 selections, which is valid for min 1 and max 8
		 * but not for min 3.
		 */
		boolean hasValidAnswerCount() {
			int checked = Integer.bitCount(answers);

			return checked >= this.minChoices && checked <= this.maxChoices;
		}

		/**
		 * Bit n of answers stands for choice n, so choice 2 tests the mask 0b100.
		 */
		boolean isSelected(Integer choice) {
			return (this.answers & (1 << choice)) != 0;
		}

		/**
		 * True once the selections reach maxChoices, e.g. max 2 with answers 0b11.
		 */
		boolean isMaxReached() {
			return Integer.bitCount(this.answers) >= this.maxChoices;
		}

		/**
		 * Flips the choice's bit and returns its new state: answers 0b100 toggled at 2 becomes 0
		 * and returns false. The choice-count limits are not applied here.
		 */
		boolean toggleChoice(int choice) {
			this.answers ^= 1 << choice; // toggle

			return isSelected(choice);
		}

		/**
		 * choices is null after the no-argument constructor until fromJson sets it.
		 */
		public int getChoicesSize() {
			return this.choices.size();
		}

		public String getChoice(int i) {
			return this.choices.get(i);
		}

		public String getQuestion() {
			return this.question;
		}

		public int getMaxChoices() {
			return this.maxChoices;
		}

		/**
		 * Drops every selection by zeroing the bitmask.
		 */
		public void clear() {
			this.answers = 0;
		}
	}
}
