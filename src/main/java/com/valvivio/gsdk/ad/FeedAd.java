/*
 * Abstract base for one feed ad, shaped like the banner base. Platform, loc, ad id and an
 * IFeedAdListener are set from outside, while a subclass implements sized loading, positioned
 * showing, hiding and release.
 */
package com.valvivio.gsdk.ad;

public abstract class FeedAd
{
    /**
     * Width and height have no setter here, so their getters report 0 until a subclass writes
     * them.
     */
    protected float        width;
    protected float        height;
    protected String       platform;
    protected String       loc;
    protected String       adId;

    protected IFeedAdListener listener;

    public abstract void loadAd(float width, float height);

    public abstract void showAd(float px, float py);

    public abstract void hideAd();

    public abstract void releaseAd();

    public String getPlatform()
    {
        return platform;
    }

    public void setPlatform(String platform)
    {
        this.platform = platform;
    }

    public String getLoc()
    {
        return loc;
    }

    public void setLoc(String loc)
    {
        this.loc = loc;
    }

    public String getAdId()
    {
        return adId;
    }

    public void setAdId(String adId)
    {
        this.adId = adId;
    }

    public float getWidth()
    {
        return width;
    }

    public float getHeight()
    {
        return height;
    }

    public void setListener(IFeedAdListener listener)
    {
        this.listener = listener;
    }
}
