/*
 * A clickable text span for a user's nickname, drawn bold and blue with no underline. A tap opens
 * DungeonActivity with the given dungeon. If the span's user sid matches the current user's, the
 * activity opens in the Myself scope; otherwise it opens in the Personal scope and also gets that
 * user's sid and nickname.
 */
package im.yon.playtask.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import im.yon.playtask.R;
import im.yon.playtask.controller.dungeon.DungeonActivity;
import im.yon.playtask.model.dungeon.Dungeon;
import im.yon.playtask.util.UserUtil;

public class NicknameSpan extends ClickableSpan {

    String nickname;
    long userSid;
    Context context;
    Dungeon dungeon;

    public NicknameSpan(Context context, Dungeon dungeon,
                        String nickname, long userSid) {
        this.nickname = nickname;
        this.context = context;
        this.userSid = userSid;
        this.dungeon = dungeon;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(context, DungeonActivity.class);
        // UserUtil.getCurrentUser() must return a non-null user here, because its sid is read
        // without a check.
        if (userSid == UserUtil.getCurrentUser().getSid()) {
            intent.putExtra(DungeonActivity.SCOPE_EXTRA, DungeonActivity.Scope.Myself.name());
        } else {
            intent.putExtra(DungeonActivity.SCOPE_EXTRA, DungeonActivity.Scope.Personal.name());
            // The sid is put in as an int, so the activity has to read this extra as an int.
            intent.putExtra(DungeonActivity.USER_SID_EXTRA, (int) userSid);
            intent.putExtra(DungeonActivity.USER_NICKNAME_EXTRA, nickname);
        }
        // The dungeon extra is added in both scopes.
        intent.putExtra(DungeonActivity.DUNGEON_EXTRA, dungeon);
        context.startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
        // Bold is derived from the typeface already set, which keeps the current font family.
        ds.setTypeface(Typeface.create(ds.getTypeface(), Typeface.BOLD));
        ds.setColor(context.getResources().getColor(R.color.yn_blue));
    }
}
