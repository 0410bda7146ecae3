/*
 * Parcelable teacher of the old-style filter, so it can be passed between Android components; it
 * writes and reads its two strings in a fixed order.
 */
package cn.com.belterix.clover.manager.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A teacher (author) of the old-style filter (sift).
 */
public class TeacherDTO implements Parcelable {

    private String teacherId;
    private String authorName;

    public String getTeacherId() {
        return teacherId;
    }

    public String getAuthorName() {
        return authorName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match createFromParcel: teacherId first, then authorName, or the two
        // values come back swapped.
        dest.writeString(teacherId);
        dest.writeString(authorName);
    }

    /**
     * Android finds this public static field by name to rebuild instances.
     */
    public static final Parcelable.Creator<TeacherDTO> CREATOR = new Parcelable.Creator<TeacherDTO>() {

        @Override
        public TeacherDTO createFromParcel(Parcel source) {
            TeacherDTO dto = new TeacherDTO();
            dto.teacherId = source.readString();
            dto.authorName = source.readString();
            return dto;
        }

        @Override
        public TeacherDTO[] newArray(int size) {
            return new TeacherDTO[size];
        }
    };
}
