/*
 * Decides whether a chat peer, message or wallpaper counts as protected creative content, and
 * draws a replacement shortcut icon for the two protected bots. protects needs a positive peer id,
 * TgCheckout.supports for the account and a cached bot user with one of two public usernames.
 * artwork checks document or photo ids against a reserved id range and a fixed id list.
 * protectsMessage and wallpaper combine these two checks.
 */
package org.telegram.owpengram;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;

public abstract class MeshCreativeProtection {

    public static boolean protects(int account, long peerId) {
        if (peerId <= 0 || !TgCheckout.supports(account)) {
            return false;
        }
        // A user missing from the controller's cache, or one that is not a bot, is never
        // protected.
        var user = MessagesController.getInstance(account).getUser(peerId);
        if (user == null || !user.bot) {
            return false;
        }
        var username = UserObject.getPublicUsername(user);
        return "MeshCardsBot".equalsIgnoreCase(username) || "MeshWallpapersBot".equalsIgnoreCase(username);
    }

    public static Bitmap shortcutIcon(int account, TLRPC.User user) {
        // Returns null for every user that protects rejects, so a bitmap is only drawn for the two
        // protected bots.
        if (user == null || !protects(account, user.id)) {
            return null;
        }
        var username = UserObject.getPublicUsername(user);
        var cards = "MeshCardsBot".equalsIgnoreCase(username);
        // The 192x192 canvas gets a gradient circle filling it, then a white 8px outlined rounded
        // rectangle. One bot gets a V from the top corners meeting at (96,100); the other gets a
        // zigzag line plus a small circle at (123,76).
        var bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        var canvas = new Canvas(bitmap);
        var paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(0, 0, 192, 192,
                cards ? 0xFFFF8D66 : 0xFF22B8C8, cards ? 0xFFA34FEA : 0xFF4166DF, Shader.TileMode.CLAMP));
        canvas.drawCircle(96, 96, 96, paint);
        paint.setShader(null);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8f);
        canvas.drawRoundRect(44, 50, 148, 140, 12, 12, paint);
        var path = new Path();
        if (cards) {
            path.moveTo(48, 61);
            path.lineTo(96, 100);
            path.lineTo(144, 61);
        } else {
            path.moveTo(48, 127);
            path.lineTo(82, 91);
            path.lineTo(108, 114);
            path.lineTo(127, 96);
            path.lineTo(146, 122);
            canvas.drawCircle(123, 76, 9, paint);
        }
        canvas.drawPath(path, paint);
        return bitmap;
    }

    public static boolean artwork(int account, TLRPC.Document document, TLRPC.Photo photo) {
        return TgCheckout.supports(account) && ((document != null && artworkId(document.id)) ||
                (photo != null && artworkId(photo.id)));
    }

    public static boolean protectsMessage(int account, MessageObject object) {
        return object != null && (protects(account, object.getDialogId()) ||
                artwork(account, object.getDocument(), object.getPhoto()));
    }

    public static boolean wallpaper(int account, Object wallpaper) {
        // Null or any object other than TL_wallPaper gives false, and only the wallpaper's
        // document id is checked.
        return wallpaper instanceof TLRPC.TL_wallPaper p && artwork(account, p.document, null);
    }

    // Matches ids in the reserved artwork range (top 16 bits) or one of the listed ids
    private static boolean artworkId(long id) {
        if ((id & 0xFFFF000000000000L) == 0x613A000000000000L) {
            return true;
        }
        return id == 896620261011000001L || id == 896620261011000002L || id == 896620261011000007L ||
                id == 896620261011000010L || id == 896620261011000011L || id == 896620261011000012L;
    }

}
