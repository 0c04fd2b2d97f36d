/*
 * Abstract base for one banner ad. Callers set the platform, loc, ad id and an IBannerAdListener,
 * while a subclass implements loading at a size, showing at a position, hiding and release.
 */
package com.valvivio.gsdk.ad;

public abstract class BannerAd
{
    /**
     * No setter exists for width and height, so getWidth and getHeight return 0 until a subclass
     * assigns them.
     */
    protected float        width;
    protected float        height;
    protected String       platform;
    public String          loc;
    public String     adId;

    protected IBannerAdListener listener;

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

    public void setListener(IBannerAdListener listener)
    {
        this.listener = listener;
    }
}
