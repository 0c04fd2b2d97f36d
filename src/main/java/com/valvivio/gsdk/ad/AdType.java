package com.valvivio.gsdk.ad;

/**
 * Every ad type the SDK knows; UNKNOWN comes first and so has ordinal 0, and reordering the
 * constants changes every ordinal.
 */
public enum AdType
{
        /// <summary>
        /// 未知类型
        /// </summary>
        UNKNOWN,
        /// <summary>
        /// 激励视频
        /// </summary>
        REWARD_VIDEO,
        /// <summary>
        /// 插全屏视频
        /// </summary>
        FULLSCREEN_VIDEO,

        /// <summary>
        /// 横幅广告
        /// </summary>
        BANNER,

        /// <summary>
        /// 开屏广告
        /// </summary>
        SPLASH,
        /// <summary>
        /// 信息流广告
        /// </summary>
        FEED,
    /// <summary>
    /// 插屏广告
    /// </summary>
    INTERACTION,
}
