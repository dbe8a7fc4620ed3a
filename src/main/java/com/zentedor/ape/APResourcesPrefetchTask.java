/*
 * Prefetches campaign images in the background so they are cached before they are shown.
 * doInBackground picks the parser by source: a program payload is XML whose matching execute
 * elements each hold JSON text, while a notification payload is that JSON itself. Each JSON object
 * may name images under iconid, bc.bci, and mcq.media when its type is 0. Each name goes to
 * prefetchImage, which turns it into a cache id, tries to push the cached entry's expiry out to
 * the campaign stop date, and downloads and stores the image only when that does not succeed.
 * Parse errors are swallowed, so a bad payload prefetches nothing.
 */
package com.zentedor.ape;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.zentedor.ape.json.APJSONUtils;
import com.zentedor.ape.utils.MathUtils;
import com.zentedor.ape.utils.StringUtils;

import java.io.StringReader;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

abstract class APResourcesPrefetchTask extends AsyncTask<Void, Void, Void> {

    public static final int PREFETCH_FROM_PROGRAM = 0;
    public static final int PREFETCH_FROM_NOTIFICATION = 1;

    private final APCampaign campaign;
    private final int campaignId;
    private final String payload;
    private final int source;

    APResourcesPrefetchTask(int campaignId, APCampaign campaign, String payload, int source) {
        this.campaign = campaign;
        this.campaignId = campaignId;
        this.payload = payload;
        this.source = source;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // There is no default case, so a source other than the two constants does no work.
        switch (this.source) {
            case PREFETCH_FROM_PROGRAM:
                this.prefetchXml();
                break;
            case PREFETCH_FROM_NOTIFICATION:
                this.prefetchPayload();
                break;
        }
        return null;
    }

    private void prefetchXml() {
        XPath xpath = XPathFactory.newInstance().newXPath();
        InputSource inputSource = new InputSource( new StringReader( this.payload ) );
        try {
            // The XPath runs over the whole payload, and XML that cannot be parsed ends up in the
            // empty catch below.
            NodeList nodes = (NodeList) xpath.evaluate("//execute[@id='com.zentedor.ape.notification.push']", inputSource, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                this.prefetchJson(node.getTextContent());
            }
        } catch (XPathExpressionException e) {}
    }

    private void prefetchPayload() {
        this.prefetchJson(this.payload);
    }

    /**
     * A missing key skips only that image, but a JSONException, such as bc not being an object,
     * abandons every image still unchecked.
     */
    private void prefetchJson(final String payload) {
        try {
            JSONObject jsonObject = new JSONObject(payload);
            if( jsonObject.has( "iconid" ) ) {
                this.prefetchImage(jsonObject.getString("iconid"));
            }
            if( jsonObject.has( "bc" ) ) {
                JSONObject bcJObject = jsonObject.getJSONObject("bc");
                if( bcJObject.has( "bci" ) ) {
                    this.prefetchImage(bcJObject.getString("bci"));
                }
            }
            JSONObject pushMcqJSON = APJSONUtils.getValue(jsonObject, new String[]{"mcq", "media"}, null);
            if (pushMcqJSON != null) {
                // A missing type reads as -1, so media is fetched only when type is explicitly 0.
                int media_type = APJSONUtils.getValue(pushMcqJSON, "type", -1);
                String media_value = APJSONUtils.getValue(pushMcqJSON, "value", null);
                if (media_type == 0 && media_value != null) {
                    this.prefetchImage(media_value);
                }
            }
        } catch( JSONException e ) {}
    }

    private void prefetchImage(final String imageInfo) {
        if(StringUtils.isNullOrBlank(imageInfo)) {
            return;
        }

        AudiencePlus instance = AudiencePlus.getInstance();
        if( instance == null ) {
            return;
        }

        // For URLs the id is a hash of the lowercased text, so URLs that differ only in letter
        // case share one cache entry.
        final boolean remoteImageId = imageInfo.startsWith("http://") || imageInfo.startsWith("https://");
        final long imageId;
        final String baseURL;
        if( remoteImageId ) {
            imageId = MathUtils.unsignedHash(imageInfo.toLowerCase());
            baseURL = imageInfo;
        } else {
            AudiencePlusSetup setup = instance.getSetup();
            if( setup == null ) {
                return;
            }
            baseURL = setup.getServerUrl();
            try {
                // A name such as "42" gives id 42 fetched through the server URL; a non-numeric
                // name like "abc" ends the prefetch.
                imageId = Long.parseLong(imageInfo);
            } catch (NumberFormatException e) {
                return;
            }
        }

        if( instance.resourceManager == null ) {
            return;
        }

        // updateExpire returns true only for a cached image whose expiry moves later, so a missing
        // entry, a null stop date or an expiry already as late leads to a download.
        if (!instance.resourceManager.updateExpire(imageId, this.campaign.stop)) {
            String product_id = null;
            if( instance.getProperties() != null ) {
                product_id = instance.getProperties().getPropertyValue(APPropertiesTags.PRODUCT_ID);
            }

            // Remote URLs are loaded directly. Numeric ids go through the server URL with campaign
            // id, image id, campaign token and product id.
            Bitmap bitmap = remoteImageId ?
                APBackEndUtil.loadImageUrl(baseURL) :
                APBackEndUtil.loadImage(baseURL, this.campaignId, imageId, this.campaign.token, product_id);

            if (bitmap != null) {
                // A null stop date makes storeBitmap use an expiry ten days from now.
                instance.resourceManager.storeBitmap(imageId, this.campaign.stop, bitmap);
            }
        }
    }

}
