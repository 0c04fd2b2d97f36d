/*
 * Abstract base for one full-screen video ad. Platform, loc, ad id and an
 * IFullScreenVideoAdListener are stored here, and a subclass implements loadAd, showAd and
 * releaseAd, which take no size or position.
 */
package com.valvivio.gsdk.ad;

public abstract class FullScreenVideoAd
{
    protected String                   platform;
    protected String                   loc;
    protected String                   adId;

    /**
     * Held for subclasses to notify, and null until setListener is called.
     */
    protected IFullScreenVideoAdListener listener;

    public abstract void loadAd();

    public abstract void showAd();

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

    public void setListener(IFullScreenVideoAdListener listener)
    {
        this.listener = listener;
    }
}
