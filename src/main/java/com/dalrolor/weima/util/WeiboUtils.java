/*
 * Turns URLs and @mentions in a TextView into clickable links, but only while the user is logged
 * in. Otherwise the text is left untouched. URLs link to themselves, and mentions link to an
 * in-app profile scheme carrying the name without the '@'.
 */
package com.dalrolor.weima.util;

import android.text.util.Linkify;
import android.widget.TextView;

import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.common.thisApp;
import com.dalrolor.weima.http.Weima;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeiboUtils {

    /**
     * 提取所有的@从本地的 客户端显示（已登录状态）
     * @param textview TextView显示容器
     */
    public static void extractMention2Link(TextView textview) {
        if (Weima.getInstance().islogin()) {
            // Clearing the auto-link mask stops the view's own linking from replacing the links
            // added below.
            textview.setAutoLinkMask(0);
            textview.setLinkTextColor(thisApp.getAppContext().getResources().getColor(R.color.link_text_color)); // 链接文字的颜色

            // Matches letters, then "://", then everything up to whitespace or a full-width
            // closing parenthesis.
            Pattern urlPattern = Pattern.compile("[a-zA-Z]+://[^\\s\\）]*");

            Pattern mentionsPattern = Pattern.compile("@([\\w-]+)");
            String mentionsScheme = String.format("%s/?%s=", "weimauser://sina_profile", "screen_name");
            Linkify.MatchFilter matchFilter = new Linkify.MatchFilter() {

            // 排除句号
                @Override
                public boolean acceptMatch(CharSequence s, int start, int end) {
                    return s.charAt(end - 1) != '.';
                }
            };
            Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {

            // 去掉@符号
                @Override
                public String transformUrl(Matcher match, String url) {
                    return match.group(1);
                }
            };

            // With a null scheme, each URL match is used as its own link target.
            Linkify.addLinks(textview, urlPattern, null, null, null);
            Linkify.addLinks(textview, mentionsPattern, mentionsScheme, matchFilter, transformFilter);

        }
    }
}
