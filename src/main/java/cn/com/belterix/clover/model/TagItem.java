/*
 * Extends Tag with selection and enabled flags, a grade name, a list of class notice receivers and
 * an attached object. Two items are equal when they have the same class and id, and the hash is
 * built from the id alone.
 */
package cn.com.belterix.clover.model;

import cn.com.belterix.clover.album.model.ClassList;
import cn.com.belterix.tweet.entity.Tag;

import com.utils.StringUtils;

import java.util.List;

public class TagItem extends Tag {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Copies id, title and class code as level; selection keeps its default of false.
	 */
	public TagItem(ClassList.ClassBean clazz) {
		setId(clazz.getClassId());
		setTitle(clazz.getClassName());
		setLevel(clazz.getClassCode());
	}
	
	public TagItem(Tag tag) {
		setId(tag.getId());
		setTitle(tag.getTitle());
		setSelected(false);
	}
	public TagItem(Tag tag, boolean isSelected) {
		setId(tag.getId());
		setTitle(tag.getTitle());
		setSelected(isSelected);
	}
	/**
	 * Gets a fresh id from StringUtils.getUUID, so two items with the same title are not equal.
	 */
	public TagItem(String title) {
		setId(StringUtils.getUUID());
		setTitle(title);
		setSelected(false);
	}
	/**
	 * The only constructor that also sets name, using the title.
	 */
	public TagItem(String id, String title) {
		setId(id);
		setTitle(title);
		setName(title);
		setSelected(false);
	}
	public TagItem(String title, Object obj) {
		setId(StringUtils.getUUID());
		setTitle(title);
		setSelected(false);
		this.obj = obj;
	}
	/**
	 * Items start enabled.
	 */
	private boolean enabled = true;
	private boolean isSelected;
	public boolean isSelected() {
		return isSelected;
	}
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Selection, title and the other fields are ignored, so a selected and an unselected item with
	 * the same id are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		if (this != obj) {
			if (obj == null)
				result =  false;
			else if (getClass() != obj.getClass())
				result =  false;
			else {
				TagItem other = (TagItem) obj;
				if (!getId().equals(other.getId()))
					result =  false;
			}
		}
		return result;
	}
	/**
	 * Matches equals by hashing the id alone: 31 + the id's hash, or 31 when the id is null.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
		return result;
	}
	
	private String gradeName;
	private List<ClassNoticeReceiver> clazzs;
	public Object obj;
	public List<ClassNoticeReceiver> getClazzs() {
		return clazzs;
	}
	public void setClazzs(List<ClassNoticeReceiver> clazzs) {
		this.clazzs = clazzs;
	}
	public String getGradeName() {
		return gradeName;
	}
	public void setGradeName(String gradeName) {
		this.gradeName = gradeName;
	}
}
