// Stand-in for the outside share SDK's platform list: the platforms the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ,
    QZONE,
    WEIXIN,
    WEIXIN_CIRCLE,
    WEIXIN_FAVORITE,
    SINA,
    ALIPAY,
    DOUBAN,
    DINGTALK,
    SMS,
    EMAIL
}
