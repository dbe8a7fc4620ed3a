/*
 * Receives campaign command messages as JSON and turns them into stored campaigns or removals.
 * processCommand handles only version "1.0" messages. For those it logs a trigger, builds an
 * APCampaign from the message and dispatches on command and type. Each add path runs one or two
 * AsyncTasks in sequence, a content fetch and then a resource prefetch. receivedSignal fires with
 * the payload only after the database accepts the campaign. Removal deletes the row and fires
 * destroyedSignal. One lazily built instance owns the campaign database, and iterating it walks
 * the database's Integer values.
 */
package com.zentedor.ape;

import android.content.Context;

import com.zentedor.ape.json.APJSONUtils;
import com.zentedor.ape.signals.APSignal;
import com.zentedor.ape.sm.SM;
import com.zentedor.ape.sm.SMExecutor;
import com.zentedor.ape.sm.SMFactory;
import com.zentedor.ape.sm.SMSimpleEvent;
import com.zentedor.ape.sm.SMState;
import com.zentedor.ape.sm.SMTransition;
import com.zentedor.ape.utils.DateUtils;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class APCampaignManager implements Iterable<Integer> {

    /**
     * Shared instance, built by the first getInstance call; the context passed on any later call
     * is not used.
     */
    private static APCampaignManager instance = null;
    private APCampaignDB database = null;

    /**
     * Emitted after a campaign is saved; listeners get the id, the campaign, a repeating flag and
     * the payload.
     */
    APSignal<ReceivedSignalArg> receivedSignal = new APSignal<>();
    /**
     * Emitted by removeCampaign only, and only after a row was really removed.
     */
    APSignal<DestroyedSignalArg> destroyedSignal = new APSignal<>();

    private APCampaignManager(Context context)
    {
        this.database = new APCampaignDB(context);
    }

    static APCampaignManager getInstance(Context context)
    {
        if (instance == null)
            instance = new APCampaignManager(context);

        return instance;
    }

    APCampaign getCampaign(int id)
    {
        return this.database.getCampaign(id);
    }

    /**
     * Malformed JSON, a missing "cmd" or a failing factory throws and is swallowed by the catch
     * below, so a bad message leaves the stored campaigns unchanged.
     */
    void processCommand(String json)
    {
        try
        {
            JSONObject message = new JSONObject(json);

            // A missing version reads as "". Like any version other than "1.0", it drops the
            // message without even a trigger.
            String version = APJSONUtils.getValue(message, APCampaignTags.KEY_VERSION, "");

            if (APCampaignTags.VERSION_1_0.equals(version))
            {
                int id = APJSONUtils.getValue(message, APCampaignTags.KEY_CAMPAIGN_ID, 0);

                // The trigger is logged before the command is read, so remove commands, unknown
                // types and messages whose "cmd" is missing are all logged too.
                if (AudiencePlus.getInstance() != null && AudiencePlus.getInstance().logManager != null)
                    AudiencePlus.getInstance().logManager.sendCampaignTrigger(id, 0);

                // A missing type reads as -1, which matches no case, so an add command without a
                // type does nothing beyond the trigger.
                int type = APJSONUtils.getValue(message, APCampaignTags.KEY_CAMPAIGN_TYPE, -1);
                int cmd = message.getInt(APCampaignTags.KEY_COMMAND);
                String uri = null;
                // The campaign is built from the whole message for every command, remove included.
                APCampaign current = APCampaignFactory.fromJson(message);

                switch (cmd)
                {
                    case APCampaignTags.CMD_ADD:
                    {
                        // Notification campaigns are fetched as content, delayed ones become a
                        // chain of timed notifications, and immediate ones are fetched as a
                        // program; other types are ignored.
                        switch (type)
                        {
                            case APCampaignTags.CAMPAIGN_TYPE_NOTIFICATION:
                                this.handleFetchedCampaign(id, current, uri);
                                break;

                            case APCampaignTags.CAMPAIGN_TYPE_DELAYED:
                                this.scheduleDelayedCampaign(id, current, uri);
                                break;

                            case APCampaignTags.CAMPAIGN_TYPE_IMMEDIATE:
                                this.handleImmediateCampaign(id, current, uri);
                                break;
                        }
                    }
                    break;

                    case APCampaignTags.CMD_ADD_INLINE:
                    {
                        // Inline adds carry their content in the message's "notification" object,
                        // so no fetch runs. Only the notification type is handled, and
                        // getJSONObject throws into the catch when that object is missing.
                        switch (type)
                        {
                            case APCampaignTags.CAMPAIGN_TYPE_NOTIFICATION:
                                this.handleInlineCampaign(id, current, message.getJSONObject("notification"));
                                break;
                        }
                    }
                    break;

                    case APCampaignTags.CMD_REMOVE:
                    {
                        this.removeCampaign(id);
                    }
                    break;
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Prefetches the resources named by the inline notification JSON, then saves the campaign; the
     * signal carries repeating false and the JSONObject itself as payload.
     */
    private void handleInlineCampaign(final int id, final APCampaign current, JSONObject message) throws JSONException
    {
        APResourcesPrefetchTask fetch = new APResourcesPrefetchTask(id, current, message.toString(), APResourcesPrefetchTask.PREFETCH_FROM_NOTIFICATION) {
            @Override
            protected void onPostExecute(Void result) {
                // Listeners hear of the campaign only when the save succeeds.
                if (APCampaignManager.this.database.saveCampaign(id, current))
                    APCampaignManager.this.receivedSignal.emit(this, new ReceivedSignalArg(id, current, ReceivedSignalArg.FALSE_VALUE, message));
            }
        };

        fetch.execute();
    }

    /**
     * Fetches the campaign content, prefetches its resources and then saves; a null fetch result
     * stops the chain before any prefetch.
     */
    private void handleFetchedCampaign(final int id, final APCampaign current, String uri)
    {
        APCampaignFetchTask fetch = new APCampaignFetchTask(id, current, uri) {
            @Override
            protected void onPostExecute(final String content)
            {
                if (content == null)
                    return;

                APResourcesPrefetchTask fetchResources = new APResourcesPrefetchTask(id, current, content, APResourcesPrefetchTask.PREFETCH_FROM_NOTIFICATION) {
                    @Override
                    protected void onPostExecute(Void result) {
                        JSONObject message;

                        try
                        {
                            // Content is parsed only after the prefetch has run, so text that is
                            // not a JSON object drops the campaign unsaved even though its
                            // resources were fetched.
                            message = new JSONObject(content);
                        }
                        catch (JSONException e)
                        {
                            return;
                        }

                        if (APCampaignManager.this.database.saveCampaign(id, current))
                            APCampaignManager.this.receivedSignal.emit(this, new ReceivedSignalArg(id, current, ReceivedSignalArg.FALSE_VALUE, message));
                    }
                };
                fetchResources.execute();
            }
        };

        fetch.execute();
    }

    /**
     * Turns the fetched schedule into one state per notification, each arming an alarm for the
     * next. Nothing is fetched when stop is already past or earlier than start.
     */
    private void scheduleDelayedCampaign(final int id, final APCampaign current, String uri)
    {
        Date now = new Date();

        // Without a stop date neither check runs. A start in the future is not refused here; it
        // only moves the schedule's base time later.
        if (current.stop != null)
        {
            if (current.stop.before(now))
                return;

            if (current.start != null && current.stop.before(current.start))
                return;
        }

        APCampaignFetchTask fetch = new APCampaignFetchTask(id, current, uri) {
            @Override
            protected void onPostExecute(String content) {

                if (content == null)
                    return;

                try
                {
                    JSONObject message = new JSONObject(content);
                    // Both keys are required: a missing one throws into the catch below and
                    // nothing is saved.
                    int delayValue = message.getInt("delay-value");
                    int delayType = message.getInt("delay-type");
                    long delay = 0;

                    // delay between two notifications, in milliseconds
                    switch (delayType)
                    {
                        // Type 0 counts seconds, 1 minutes, 2 hours, 3 days, 4 weeks and 5
                        // thirty-day months. Casting to long before multiplying keeps the product
                        // from overflowing int: 30 days is 2,592,000,000 ms, above
                        // Integer.MAX_VALUE.
                        case 0:
                            delay = (long) delayValue * 1000; break;

                        case 1:
                            delay = (long) delayValue * 60 * 1000; break;

                        case 2:
                            delay = (long) delayValue * 60 * 60 * 1000; break;

                        case 3:
                            delay = (long) delayValue * 24 * 60 * 60 * 1000; break;

                        case 4:
                            delay = (long) delayValue * 7 * 24 * 60 * 60 * 1000; break;

                        case 5:
                            delay = (long) delayValue * 30 * 24 * 60 * 60 * 1000; break;

                        default:
                            // An unknown delay type drops the whole campaign.
                            return;
                    }

                    // Offset from baseTime, grown by one delay on each loop pass, so alarm i is
                    // dated baseTime + i * delay.
                    long fireDate = 0;
                    // The later of start and now, so a start in the past never dates an alarm in
                    // the past.
                    long baseTime = current.start != null ? Math.max(current.start.getTime(), System.currentTimeMillis()) : System.currentTimeMillis();
                    // The string given here is the same as the name of the first state added
                    // below.
                    SM sm = new SM("1");

                    JSONArray array = message.getJSONArray("notifications");
                    int count = array.length();

                    // one state per notification, chained by alarms
                    for (int i = 1 ; i <= count ; i ++)
                    {
                        fireDate += delay;

                        // States are numbered from 1, so notification i sits at array index i - 1.
                        // An empty array adds no states, but the machine is still serialized.
                        JSONObject alarmMessage = array.getJSONObject(i - 1);
                        JSONObject alarm = new JSONObject();

                        alarm.put("id", i);
                        alarm.put("date", DateUtils.format(new Date(baseTime + fireDate), DateUtils.Zone.LOCAL));

                        SMState state = sm.addState(Integer.toString(i), new SMState());
                        // Entering state i pushes notification i at once. With a one-hour delay
                        // and three notifications, state 1 pushes the first and arms alarm 1 for
                        // base + 1 h. That alarm moves to state 2, which pushes the second and
                        // arms alarm 2 for base + 2 h. Alarm 2 moves to state 3, which pushes the
                        // third.
                        state.addOnEntryExecutor(new SMExecutor("com.zentedor.ape.notification.push", alarmMessage.toString()));

                        // The last state arms no alarm and has no transition, so the machine stops
                        // there.
                        if (i != count)
                        {
                            state.addOnEntryExecutor(new SMExecutor("com.zentedor.ape.alarm.create", alarm.toString()));

                            String stateId = Integer.toString(i + 1);
                            // The condition compares against the "id" put in the alarm above, so
                            // each alarm only moves the machine out of the state that armed it.
                            SMSimpleEvent event = new SMSimpleEvent("com.zentedor.ape.alarm.triggered", "id==" + i);

                            state.addTransition(new SMTransition(event, stateId));
                        }
                    }

                    final String serialized = SMFactory.serialize(sm);

                    // A failed serialization ends this path without saving.
                    if (serialized != null)
                    {
                        APResourcesPrefetchTask fetchResources = new APResourcesPrefetchTask(id, current, serialized, APResourcesPrefetchTask.PREFETCH_FROM_PROGRAM) {
                            @Override
                            protected void onPostExecute(Void result) {
                                // The signal carries repeating true and the serialized machine
                                // text as payload.
                                if (APCampaignManager.this.database.saveCampaign(id, current))
                                    APCampaignManager.this.receivedSignal.emit(this, new ReceivedSignalArg(id, current, ReceivedSignalArg.TRUE_VALUE, serialized));
                            }
                        };
                        fetchResources.execute();
                    }
                }
                catch (Exception e)
                {

                }
            }
        };

        fetch.execute();
    }

    /**
     * Runs the same date checks as scheduleDelayedCampaign, then a fetch and prefetch like
     * handleFetchedCampaign. The difference is that the content is passed on as unparsed text and
     * announced with repeating true.
     */
    private void handleImmediateCampaign(final int id, final APCampaign current, String uri)
    {
        Date now = new Date();

        if (current.stop != null)
        {
            if (current.stop.before(now))
                return;

            if (current.start != null && current.stop.before(current.start))
                return;
        }

        APCampaignFetchTask fetch = new APCampaignFetchTask(id, current, uri) {
            @Override
            protected void onPostExecute(final String content)
            {
                if (content == null)
                    return;

                APResourcesPrefetchTask fetchResources = new APResourcesPrefetchTask(id, current, content, APResourcesPrefetchTask.PREFETCH_FROM_PROGRAM) {
                    @Override
                    protected void onPostExecute(Void result) {

                        if (APCampaignManager.this.database.saveCampaign(id, current))
                            APCampaignManager.this.receivedSignal.emit(this, new ReceivedSignalArg(id, current, ReceivedSignalArg.TRUE_VALUE, content));
                    }
                };
                fetchResources.execute();
            }
        };

        fetch.execute();
    }

    void removeCampaign(int id)
    {
        int removed = this.database.removeCampaign(id);

        // Listeners hear about a removal only when the database reports a removed row.
        if (removed != 0)
            this.destroyedSignal.emit(this, new DestroyedSignalArg(id));
    }

    /**
     * A campaign stays while a program or a stored notification refers to it.
     */
    void endCampaign(int id)
    {
        AudiencePlus plus = AudiencePlus.getInstance();
        // Nothing is removed while AudiencePlus has no instance.
        if (plus != null && !plus.programManager.containsProgram(id) && !plus.notificationManager.containsCampaign(id))
            removeCampaign(id);
    }

    /**
     * Returns whatever the database's setCnid returns for this id and cnid.
     */
    APCampaign findCampaign(int id, int cnid)
    {
        return this.database.setCnid(id, cnid);
    }

    @Override
    public Iterator<Integer> iterator() {
        // Yields the database's Integer values in the database's own order.
        return this.database.iterator();
    }

    /**
     * The payload is a JSONObject on the notification paths and a String on the delayed and
     * immediate ones, where repeating is false and true respectively.
     */
    static class ReceivedSignalArg implements APSignal.Arg
    {
        static final boolean TRUE_VALUE = true;
        static final boolean FALSE_VALUE = false;

        final APCampaign campaign;
        final int campaignId;
        final boolean repeating;
        final Object payload;

        ReceivedSignalArg(int id, APCampaign current, boolean repeats, Object message)
        {
            this.repeating = repeats;
            this.campaignId = id;
            this.campaign = current;
            this.payload = message;
        }
    }

    /**
     * Carries only the id of the removed campaign.
     */
    static class DestroyedSignalArg implements APSignal.Arg
    {
        final int campaignId;

        DestroyedSignalArg(int id)
        {
            this.campaignId = id;
        }
    }
}
