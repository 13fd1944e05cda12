/*
 * Validates typed input for the subscription screens and reads fields from subscription JSON.
 * cents turns a typed yuan amount into whole cents, and scan accepts only a narrow form of share
 * link and returns its kind and token. The remaining helpers read the owner flag, the id and the
 * message prefix from a subscription object, or format a cent value for display.
 */
package cn.welvavio.subscription;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Locale;

import org.json.JSONObject;

final class Rules {
    static int cents(String input) {
        String value = input.trim();
        // Only digits with an optional one or two decimals pass, so "-1", "1e3", ".5" and "1.234"
        // are rejected before BigDecimal ever parses them.
        if (!value.matches("[0-9]+(?:\\.[0-9]{1,2})?")) {
            throw new IllegalArgumentException("请输入有效金额，最多两位小数。");
        }
        BigDecimal amount = new BigDecimal(value);
        if (amount.signum() <= 0 || amount.compareTo(new BigDecimal("1000000")) > 0) {
            throw new IllegalArgumentException("金额需大于 0 且不超过 1000000 元。");
        }
        // Shifting two places gives whole cents, e.g. "12.5" becomes 1250; the 1000000 cap keeps
        // the result at most 100000000, inside int range.
        return amount.movePointRight(2).intValueExact();
    }

    // Accepts only https share links on the app's own host carrying exactly one 64-hex token.
    static String[] scan(String input) {
        try {
            URI uri = new URI(input.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null) {
                return null;
            }
            if ((uri.getPort() != -1) && (uri.getPort() != 443)) {
                return null;
            }
            if (!"www.subscribe-hub.example".equalsIgnoreCase(uri.getHost()) && !"subscribe-hub.example".equalsIgnoreCase(uri.getHost())) {
                return null;
            }
            String type;
            // An opaque URI has a null path, and switching on null throws, so the catch below
            // turns that case into null as well.
            switch (uri.getPath()) {
                case "/app/subscription":
                    type = "subscription";
                    break;
                case "/app/group-subscription":
                    type = "group";
                    break;
                default:
                    type = "";
            }
            if (type.isEmpty() || uri.getRawQuery() == null) {
                return null;
            }
            String token = null;
            // Raw pairs are split before decoding; pairs without '=' are skipped, and a second
            // token key rejects the whole link.
            for (String pair : uri.getRawQuery().split("&")) {
                String[] item = pair.split("=", 2);
                if (item.length == 2 && item[0].equals("token")) {
                    if (token != null) {
                        return null;
                    }
                    token = URLDecoder.decode(item[1], "UTF-8");
                }
            }
            // The result is {type, token}, with type "subscription" or "group" and the token
            // exactly 64 lowercase hex characters.
            return token != null && token.matches("[0-9a-f]{64}") ? new String[]{type, token} : null;
        } catch (Exception exception) {
            return null;
        }
    }

    static boolean owner(JSONObject subscription) {
        return subscription.optBoolean("isCreator") || subscription.optBoolean("isOwner");
    }

    static boolean group(JSONObject subscription) {
        return !Json.text(subscription, "groupId", "").isEmpty();
    }

    static String id(JSONObject subscription) {
        return subscription.optString(group(subscription) ? "groupId" : "recordId");
    }

    static String prefix(JSONObject subscription) {
        return group(subscription) ? "group.subscription" : "subscription";
    }

    static String money(int cents) {
        // e.g. 1250 cents gives "12.50".
        return String.format(Locale.CHINA, "%.2f", cents / 100.0);
    }
}
