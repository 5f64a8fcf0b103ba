package cn.pelnerex.app.msxfapp.download;

import cn.pelnerex.app.msxfapp.common.StringUtils;

import com.alibaba.fastjson.JSONObject;

/**
 * Welcome image settings parsed from JSON. Missing or empty fields keep their defaults: null
 * strings and 0 ints.
 */
public class WelcomeImage {

    private String keyId;
    private String name;
    private String startDate;
    private String endDate;
    //下载的URL
    private String downloadUrl;
    //点击欢迎页的跳转地址
    private String linkUrl;
    //是否全屏显示
    private int isFull;
    //显示时间
    private int showTime;

    /**
     * Never returns null. A null or empty object yields an all-default instance.
     */
    public static WelcomeImage fromJson(JSONObject obj) {
        WelcomeImage image = new WelcomeImage();
        if (obj != null) {
            try {
                if (!obj.isEmpty()) {
                    // The JSON key is lowercase "keyid", unlike the camelCase keys that follow.
                    String keyId = obj.getString("keyid");
                    if (!StringUtils.isEmpty(keyId)) {
                        image.setKeyId(keyId);
                    }
                    String name = obj.getString("name");
                    if (!StringUtils.isEmpty(name)) {
                        image.setName(name);
                    }
                    String startDate = obj.getString("startDate");
                    if (!StringUtils.isEmpty(startDate)) {
                        image.setStartDate(startDate);
                    }
                    String endDate = obj.getString("endDate");
                    if (!StringUtils.isEmpty(endDate)) {
                        image.setEndDate(endDate);
                    }
                    String downloadUrl = obj.getString("downloadUrl");
                    if (!StringUtils.isEmpty(downloadUrl)) {
                        image.setDownloadUrl(downloadUrl);
                    }
                    String linkUrl = obj.getString("linkUrl");
                    if (!StringUtils.isEmpty(linkUrl)) {
                        image.setLinkUrl(linkUrl);
                    }
                    // isFull and showTime arrive as strings and are converted with
                    // StringUtils.toInt only when non-empty.
                    String isFull = obj.getString("isFull");  //$NON-NLS-1$
                    if (!StringUtils.isEmpty(isFull)) {
                        image.setFull(StringUtils.toInt(isFull));
                    }
                    String showTime = obj.getString("showTime");  //$NON-NLS-1$
                    if (!StringUtils.isEmpty(showTime)) {
                        image.setShowTime(StringUtils.toInt(showTime));
                    }
                }
            } catch (Exception e) {
                // A failure part-way leaves the fields read before it set and the rest at their
                // defaults.
                e.printStackTrace();
            }
        }
        return image;
    }

    /**
     * Getter method
     *
     * @return the downloadUrl
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Getter method
     *
     * @return the endDate
     */
    public String getEndDate() {
        return endDate;
    }

    /**
     * Getter method
     *
     * @return the keyid
     */
    public String getKeyId() {
        return keyId;
    }

    /**
     * Getter method
     *
     * @return the startDate
     */
    public String getStartDate() {
        return startDate;
    }

    /**
     * Setter method
     *
     * @param downloadUrl the downloadUrl to set
     */
    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * Setter method
     *
     * @param endDate the endDate to set
     */
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /**
     * Setter method
     *
     * @param full the isFull to set
     */
    public void setFull(int full) {
        this.isFull = full;
    }

    /**
     * Setter method
     *
     * @param keyId the keyid to set
     */
    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    /**
     * Setter method
     *
     * @param linkUrl the linkUrl to set
     */
    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    /**
     * Setter method
     *
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Setter method
     *
     * @param showTime the showTime to set
     */
    public void setShowTime(int showTime) {
        this.showTime = showTime;
    }

    /**
     * Setter method
     *
     * @param startDate the startDate to set
     */
    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    @Override
    public String toString() {
        return "WellcomeImage [keyid=" + keyId + ", name= " + name + ", startDate=" + startDate + ", endDate=" + endDate + ", downloadUrl="
                + downloadUrl + " , linkUrl=" + linkUrl + ", isFull=" + isFull + ", showTime=" + showTime + "]";
    }
}
