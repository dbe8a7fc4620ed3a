/*
 * Retrieves a campaign's decrypted JSON on an AsyncTask background thread, making up to four
 * attempts. Without a base URL it reads the server URL and properties from the shared AudiencePlus
 * instance and posts through fetchCampaign. With a base URL it downloads that URI directly through
 * downloadCampaign.
 */
package com.zentedor.ape;

import android.os.AsyncTask;

abstract class APCampaignFetchTask extends AsyncTask<Void,Void,String> {
    private int campaignId;
    private APCampaign campaign;
    private String baseUrl = null;

    public APCampaignFetchTask(int campaignId, APCampaign campaign, String baseUrl) {
        this.campaignId = campaignId;
        this.campaign = campaign;
        this.baseUrl = baseUrl;
    }

    @Override
    protected String doInBackground(Void... voids) {
        AudiencePlus instance = AudiencePlus.getInstance();

        // A null baseUrl selects fetch mode; a non-null one is taken as a complete download URI.
        boolean isFetch = (baseUrl == null);

        // For Fetch
        if (isFetch) {

            if (instance == null) {
                return null;
            }

            AudiencePlusSetup setup = instance.getSetup();
            if (setup == null) {
                return null;
            }

            // This overwrites the field, so after the first run baseUrl holds the server URL
            // instead of staying null.
            baseUrl = setup.getServerUrl();
            if (baseUrl == null) {
                return null;
            }
        }

        // Properties usually used when isFetch
        APProperties properties = null;

        if (isFetch) {
            properties = instance.getProperties();
            if (properties == null) {
                return null;
            }
        }

        // The waits after failed attempts are 5 s, 25 s, 125 s and 625 s. A sleep also follows the
        // fourth failure, so a fully failed run takes about 780 s before returning null.
        long delay = 5000L;

        // try it 4 times with increasing delays
        for (int i = 0; i < 4; i++) {
            // Fetch
            String campaignJSON =
                    isFetch ?
                            APBackEndUtil
                                    .fetchCampaign(baseUrl, campaignId, campaign, properties) :
                            APBackEndUtil.downloadCampaign(baseUrl, campaign);

            // Any non-null result ends the attempts, including an empty string.
            if (campaignJSON != null)
                return campaignJSON;

            try {
                Thread.sleep(delay);
                delay *= 5L;
            } catch (InterruptedException e) {
                // Interrupted, as by cancel(true): no further attempt.
                return null;
            }
        }

        return null;
    }
}
