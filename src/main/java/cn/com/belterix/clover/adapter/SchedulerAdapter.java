/*
 * Binds Lesson objects to item_pa_course rows, reusing views through ViewHolder. The time line is
 * the course_time_form string filled with period, start and end. The detail line joins class,
 * teacher and room, skipping the empty ones.
 */
package cn.com.belterix.clover.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvirix.R;

/**
 * Rows of a day's schedule (PaCourseHeader): the lesson's time, its subject and who, where and for
 * which class it is given.
 */
public class SchedulerAdapter extends ArrayListAdapter<SchedulerAdapter.Lesson> {

	/**
	 * One lesson of the day as the server sends it (u/{uid}/today/scheduler).
	 */
	public static class Lesson {
		/**
		 * Package-private fields, filled by whatever parses the server reply. period is the first
		 * argument of course_time_form.
		 */
		int period;
		String start;
		String end;
		String subjectName;
		String teacherName;
		String className;
		String room;

		public String getSubjectName() {
			return subjectName;
		}
	}

	public SchedulerAdapter(Activity context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_pa_course, parent, false);
			holder = new ViewHolder();
			holder.time = (TextView) convertView.findViewById(R.id.course_time);
			holder.subject = (TextView) convertView.findViewById(R.id.course_subject);
			holder.detail = (TextView) convertView.findViewById(R.id.course_detail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Lesson lesson = getItem(position);
		holder.time.setText(mContext.getString(R.string.course_time_form, lesson.period,
				lesson.start, lesson.end));
		holder.subject.setText(lesson.subjectName);
		StringBuilder detail = new StringBuilder();
		// The order is class, teacher, room. Null or empty parts are skipped, and two spaces
		// separate the rest. Example: class "3A", an empty teacher and room "101" give "3A  101".
		// If all three are empty, the line is empty.
		for (String part : new String[] {lesson.className, lesson.teacherName, lesson.room}) {
			if (!TextUtils.isEmpty(part)) {
				if (detail.length() > 0) {
					detail.append("  ");
				}
				detail.append(part);
			}
		}
		holder.detail.setText(detail);
		return convertView;
	}

	static class ViewHolder {
		TextView time;
		TextView subject;
		TextView detail;
	}
}
