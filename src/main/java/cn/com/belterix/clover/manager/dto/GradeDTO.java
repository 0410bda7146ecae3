/*
 * Read-only grade entry, filled from the reply by field, that moves between screens as a
 * Parcelable. Its three strings are written and read back in one fixed order: levelId, grade,
 * levelGradeName.
 */
package cn.com.belterix.clover.manager.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A grade of the old-style filter (sift): level, grade and the label showing both.
 */
public class GradeDTO implements Parcelable {

    private String levelId;
    private String grade;
    private String levelGradeName;

    public String getLevelId() {
        return levelId;
    }

    public String getGrade() {
        return grade;
    }

    public String getLevelGradeName() {
        return levelGradeName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(levelId);
        dest.writeString(grade);
        dest.writeString(levelGradeName);
    }

    public static final Parcelable.Creator<GradeDTO> CREATOR = new Parcelable.Creator<GradeDTO>() {

        @Override
        public GradeDTO createFromParcel(Parcel source) {
            // The class has no setters, so the fields are set directly. readString gives back null
            // wherever writeString wrote null, so unset fields survive the round trip.
            GradeDTO dto = new GradeDTO();
            dto.levelId = source.readString();
            dto.grade = source.readString();
            dto.levelGradeName = source.readString();
            return dto;
        }

        @Override
        public GradeDTO[] newArray(int size) {
            return new GradeDTO[size];
        }
    };
}
