/*
 * Parcelable subject of the old-style filter, so it can be passed between Android components; it
 * writes and reads its two strings in a fixed order.
 */
package cn.com.belterix.clover.manager.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A subject of the old-style filter (sift).
 */
public class SubjectDTO implements Parcelable {

    private String subjectId;
    private String subjectName;

    public String getSubjectId() {
        return subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match createFromParcel: subjectId first, then subjectName, or the
        // two values come back swapped.
        dest.writeString(subjectId);
        dest.writeString(subjectName);
    }

    /**
     * Android finds this public static field by name to rebuild instances.
     */
    public static final Parcelable.Creator<SubjectDTO> CREATOR = new Parcelable.Creator<SubjectDTO>() {

        @Override
        public SubjectDTO createFromParcel(Parcel source) {
            SubjectDTO dto = new SubjectDTO();
            dto.subjectId = source.readString();
            dto.subjectName = source.readString();
            return dto;
        }

        @Override
        public SubjectDTO[] newArray(int size) {
            return new SubjectDTO[size];
        }
    };
}
