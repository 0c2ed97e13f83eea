package org.telegram.messenger.max;

import okhttp3.HttpUrl;

/**
 * The captcha step of Max sign-in: which captcha pages may load, and the page that frames one.
 * The framing page waits for the app's message carrying the nonce and a port, then passes the
 * framed captcha's answer on that port as JSON {@code {"token":…}} or {@code {"error":…}}.
 */
public final class MaxCaptcha {
    private MaxCaptcha() {
    }

    /** A captcha page must be https on the service hosts (the ones media may come from). */
    public static boolean allowed(String url) {
        return url != null && MaxMedia.allowed(url);
    }

    public static String page(String link, String nonce, boolean dark, String lang) {
        HttpUrl url = HttpUrl.parse(link);
        // The framed page may answer only from the origin of the link itself.
        String origin = url == null ? "" : url.scheme() + "://" + url.host() + (url.port() == HttpUrl.defaultPort(url.scheme()) ? "" : ":" + url.port());
        return "<!DOCTYPE html><html lang=\"" + html(lang == null || lang.isEmpty() ? "en" : lang) + "\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<style>html,body{margin:0;height:100%;background:" + (dark ? "#1c242f;color-scheme:dark" : "#ffffff")
                + "}iframe{display:block;border:0;width:100%;height:100%}</style></head><body>"
                + "<iframe id=\"captcha\" src=\"" + html(link) + "\"></iframe><script>\n"
                + "(function(){var nonce=" + js(nonce) + ",origin=" + js(origin) + ",frame=document.getElementById('captcha'),port=null,result=null;\n"
                + "function send(){if(port&&result){port.postMessage(JSON.stringify(result));port=null;}}\n"
                + "window.addEventListener('message',function(e){\n"
                // Only the app knows the nonce; its message brings the port the answer goes to.
                + " if(!port&&e.source!==frame.contentWindow&&e.data===nonce&&e.ports&&e.ports.length){port=e.ports[0];send();return;}\n"
                + " if(result||e.source!==frame.contentWindow||e.origin!==origin)return;\n"
                + " var d=e.data;if(typeof d==='string'){try{d=JSON.parse(d);}catch(x){return;}}\n"
                + " if(!d||typeof d!=='object')return;\n"
                + " if(typeof d.token==='string'&&d.token)result={token:d.token};else if(d.error)result={error:String(d.error)};else return;\n"
                + " send();});})();\n"
                + "</script></body></html>";
    }

    private static String html(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A JavaScript string literal that cannot end the script element. */
    private static String js(String value) {
        StringBuilder out = new StringBuilder("'");
        for (char c : (value == null ? "" : value).toCharArray()) {
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('\'').toString();
    }
}
