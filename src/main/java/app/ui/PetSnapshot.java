package app.ui;

/**
 * One member (pet or plant) as stored in prefs member_profiles. deleteAt is the end of a running
 * 3-day deletion countdown, 0 when none runs.
 */
public final class PetSnapshot {
    public String id = "", name = "", category = "猫", breed = "", customBreed = "", gender = "", weight = "",
            birthday = "", arrivalDate = "", avatar = "", remark = "";
    public long deleteAt;

    /**
     * Field-by-field copy. String fields are immutable, so editing the copy never changes this
     * snapshot.
     */
    public final PetSnapshot copy() {
        PetSnapshot pet = new PetSnapshot();
        pet.id = id;
        pet.name = name;
        pet.category = category;
        pet.breed = breed;
        pet.customBreed = customBreed;
        pet.gender = gender;
        pet.weight = weight;
        pet.birthday = birthday;
        pet.arrivalDate = arrivalDate;
        pet.avatar = avatar;
        pet.remark = remark;
        pet.deleteAt = deleteAt;
        return pet;
    }

}
