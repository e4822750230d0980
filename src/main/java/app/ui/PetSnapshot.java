package app.ui;

public final class PetSnapshot {
    public long id; public String name = "", description = "", species = "猫", avatarUrl = "", mood = "", status = "", notes = "", tag = "", extra = "";

    /**
     * Field-by-field copy. String fields are immutable, so editing the copy never changes this
     * snapshot.
     */
    public final PetSnapshot copy() {
        PetSnapshot pet = new PetSnapshot();
        pet.name = name;
        pet.description = description;
        pet.species = species;
        pet.avatarUrl = avatarUrl;
        pet.mood = mood;
        pet.status = status;
        pet.notes = notes;
        pet.tag = tag;
        pet.extra = extra;
        pet.id = id;
        return pet;
    }

}
