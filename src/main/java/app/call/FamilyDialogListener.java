/*
 * Handles clicks in several family dialogs on a FamilyActivity, with kind deciding how data and
 * extra are read. Kind 0 compares checkbox states with what a friend is offered and submits any
 * differences. Kind 1 picks a friend member and opens a list of own members, whose listener is
 * kind 3 and links the chosen pair. Kind 2 opens a nickname editor for one member as seen by
 * another.
 */
package app.call;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.elvevex.myhomephone.FamilyActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

public final class FamilyDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final FamilyActivity activity;
    /**
     * Cast per kind. Kind 0 uses FriendInfo with a boolean array. Kinds 1 and 2 use a list with
     * FriendInfo or Member. Other kinds use FriendInfo with a FriendMember.
     */
    public final Object data;
    public final Object extra;

    public FamilyDialogListener(FamilyActivity activity, boolean[] extra, FriendInfo data) {
        this.kind = 0;
        this.activity = activity;
        this.extra = extra;
        this.data = data;
    }

    /**
     * Kinds 1 and 2 read extra as this list, indexed by the tapped position.
     */
    public FamilyDialogListener(ArrayList list, FamilyActivity activity, Object data, int kind) {
        this.kind = kind;
        this.extra = list;
        this.activity = activity;
        this.data = data;
    }

    public FamilyDialogListener(FamilyActivity activity, FriendInfo data, FriendMember extra) {
        this.kind = 3;
        this.activity = activity;
        this.data = data;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int kind = this.kind;
        FamilyActivity activity = this.activity;
        Object extra = this.extra;
        Object data = this.data;
        switch (kind) {
            case 0:
                {
                    // Indexed in the same order as activity.members, so it needs at least one
                    // entry per member.
                    boolean[] checked = (boolean[]) extra;
                    FriendInfo friendInfo = (FriendInfo) data;
                    Object members = activity.members;
                    // Members whose checked state differs from what is currently offered
                    ArrayList list = new ArrayList<>();
                    Iterator iterator = ((Iterable) members).iterator();
                    int index = 0;
                    while (iterator.hasNext()) {
                        Object o = iterator.next();
                        int nextIndex = index + 1;
                        // Guards against an index that wrapped past Integer.MAX_VALUE by throwing
                        // instead of reading a negative position.
                        if (index < 0) {
                            CollectionsKt.throwIndexOverflow();
                            throw null;
                        }
                        Member member = (Member) o;
                        // A member is collected when its box disagrees with whether myOffered
                        // holds its id. For example, a member that is checked and already offered
                        // is skipped, and one that is checked but not offered is collected.
                        if (checked[index] != friendInfo.myOffered.contains(member.memberId)) {
                            list.add(o);
                        }
                        index = nextIndex;
                    }
                    // With no differences nothing is submitted, so confirming an unchanged dialog
                    // makes no request.
                    if (!list.isEmpty()) {
                        FamilyActivity.runTask(activity, new ApiTask(list, activity, friendInfo, 3), new ConnectionChangeHandler(activity, friendInfo, list, 0));
                    }
                    return;
                }
            case 1:
                {
                    ArrayList list = (ArrayList) extra;
                    FriendInfo friendInfo = (FriendInfo) data;
                    int unused = FamilyActivity.MODE;
                    FriendMember member = (FriendMember) list.get(which);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("\uc6b0\ub9ac \uac00\uc871 \uc911 \ub204\uac00 " + member.name + "\uc640(\uacfc) \uc804\ud654\ud558\ub098\uc694");
                    Object members = activity.members;
                    int count = CollectionsKt.collectionSizeOrDefault((Iterable) members, 10);
                    ArrayList names = new ArrayList<>(count);
                    Iterator iterator = ((Iterable) members).iterator();
                    while (iterator.hasNext()) {
                        names.add(((Member) iterator.next()).name);
                    }
                    // Names follow activity.members order, so the kind 3 listener maps its
                    // position back with get(which).
                    builder.setItems((CharSequence[]) names.toArray(new String[0]), new FamilyDialogListener(activity, friendInfo, member)).setNegativeButton("\ucde8\uc18c", null).show();
                    return;
                }
            case 2:
                {
                    ArrayList list = (ArrayList) extra;
                    Member member = (Member) data;
                    int unused = FamilyActivity.MODE;
                    Member other = (Member) list.get(which);
                    String name = member.name;
                    String title = name + "\uc758 \ud3f0\uc5d0\uc11c " + other.name;
                    String message = name.concat("\uc758 \ud3f0\uc5d0 \uc774 \uc774\ub984\uc73c\ub85c \ubcf4\uc5ec\uc694. \ube44\uc6cc \ub450\uba74 \uc6d0\ub798 \uc774\ub984\uc774 \ubcf4\uc785\ub2c8\ub2e4.");
                    // An absent nickname starts the field empty, and this dialog allows empty
                    // input, so clearing the field is an accepted answer.
                    String nick = (String) ((Map) member.nicknames).get(other.memberId);
                    String initial = nick == null ? "" : nick;
                    FamilyActivity activity2 = this.activity;
                    CallUiHelper.showInputDialog(activity2, title, message, "\uc608: \uc544\ube60, \ud560\uba38\ub2c8", initial, true, "\ud655\uc778", new FamilyActivityCallback(activity2, member, other, 0));
                    return;
                }
            default:
                {
                    FriendInfo friendInfo = (FriendInfo) data;
                    FriendMember friendMember = (FriendMember) extra;
                    FamilyActivity activity2 = this.activity;
                    Member member = (Member) ((List) activity2.members).get(which);
                    // Both tasks get the same member and friend member and are handed to runTask
                    // together.
                    FamilyActivity.runTask(activity2, new AccountTask(activity2, friendInfo, member, friendMember, 2), new ConnectionChangeHandler(activity2, member, friendMember, 1));
                    return;
                }
        }
    }
}
