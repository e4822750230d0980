/*
 * Validates and saves a pet member from the edit dialog. Saving needs an avatar and a non-empty
 * trimmed name. The listener fills a PetSnapshot from the fields and the one-element value
 * holders, saves it and queues a profile sync. It then makes the member current, closes the dialog
 * and redraws the current page.
 */
package app.ui;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvivex.memory.MainActivity;

import java.util.UUID;

public final class MemberSaveClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText nameField;
    public final PetSnapshot member;
    public final String[] typeValues;
    public final String[] breedValues;
    public final String[] birthdayValues;
    public final String[] arrivalValues;
    public final EditText noteField;
    public final EditText breedField;
    public final Dialog dialog;

    public MemberSaveClickListener(MainActivity activity, EditText nameField, PetSnapshot member, String[] typeValues, String[] breedValues, String[] birthdayValues, String[] arrivalValues, EditText noteField, EditText breedField, Dialog dialog) {
        this.activity = activity;
        this.nameField = nameField;
        this.member = member;
        this.typeValues = typeValues;
        this.breedValues = breedValues;
        this.birthdayValues = birthdayValues;
        this.arrivalValues = arrivalValues;
        this.noteField = noteField;
        this.breedField = breedField;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        MainActivity activity = this.activity;
        EditText nameField = this.nameField;
        String name = nameField.getText().toString().trim();
        // The checks run in order, so a missing avatar is reported before a blank name. Either one
        // stops the save and leaves the dialog open.
        if (activity.avatarUri == null) {
            Toast.makeText(activity, "请先上传头像", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(name)) {
            nameField.setError("名称为必填项");
        } else {
            PetSnapshot member = this.member;
            PetSnapshot newMember;
            // An edit starts from member.copy() and keeps the id it carries. Only a new member
            // gets a random UUID here.
            if (member == null) {
                newMember = new PetSnapshot();
            } else {
                newMember = member.copy();
            }
            if (member == null) {
                newMember.id = UUID.randomUUID().toString();
            }
            newMember.name = name;
            // Type and breed are read from element 0 of their shared holders.
            newMember.category = this.typeValues[0];
            newMember.avatar = activity.avatarUri.toString();
            newMember.breed = this.breedValues[0];
            // Potted plants carry no pet-specific details
            if ("盆栽".equals(newMember.category)) {
                newMember.birthday = "";
                newMember.arrivalDate = "";
                newMember.remark = "";
                newMember.customBreed = "";
            } else {
                newMember.birthday = this.birthdayValues[0];
                newMember.arrivalDate = this.arrivalValues[0];
                newMember.remark = this.noteField.getText().toString().trim();
                // The free-text custom breed is kept only for the "异宠" (exotic pet) category.
                // Every other category clears it.
                newMember.customBreed = "异宠".equals(newMember.category) ? this.breedField.getText().toString().trim() : "";
            }
            activity.profileStore.saveMember(newMember);
            activity.queueSync(newMember.id, "profile");
            // The saved id becomes both the activity's albumId and the stored current member id
            // before the page is redrawn.
            String selectedId = activity.albumId = newMember.id;
            activity.profileStore.setCurrentMemberId(selectedId);
            this.dialog.dismiss();
            activity.showPage(activity.currentPage);
            // A new member gets a "member added" toast, and an edit gets a "profile saved" toast.
            Toast.makeText(activity, member == null ? "成员已添加" : "档案已保存", Toast.LENGTH_SHORT).show();
        }
    }
}
