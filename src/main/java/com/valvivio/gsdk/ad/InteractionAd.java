/*
 * Abstract base for one interaction ad. Platform, loc, ad id and an IInteractionAdListener are set
 * from outside, and a subclass implements sized loading, showing without a position, and release.
 * Unlike the other ad bases, this one lets the listener be read back through getListener.
 */
package com.valvivio.gsdk.ad;

public abstract class InteractionAd 
{
    /**
     * No setter exists for width and height, so getWidth and getHeight return 0 until a subclass
     * assigns them.
     */
    protected float        width;
    protected float        height;
    protected String       platform;
    protected String       loc;
    protected String       adId;

    protected IInteractionAdListener listener;

    public abstract void loadAd(float width, float height);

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

    public float getWidth()
    {
        return width;
    }

    public float getHeight()
    {
        return height;
    }

    public void setListener(IInteractionAdListener listener)
    {
        this.listener = listener;
    }

    public IInteractionAdListener getListener() {
        return listener;
    }
}
