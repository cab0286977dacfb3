/*
 * Models a school's organisation tree from the server: departments and classes are both
 * SchoolChild rows that differ only in type, and getShoolChild merges them into one list for
 * display. The nested ListStructClass, ClassGroup and ClassMember model a separate reply that
 * lists a class's members in named groups, each member with a numeric role.
 */
package com.talbetec.modle;

import java.util.ArrayList;
import java.util.List;

/**
 * 组织机构：学校及其下的部门和班级
 */
public class OrgStructEntity {
	private String schoolName;
	private List<Department> departments;
	private List<StructClass> classes;

	public String getSchoolName() {
		return schoolName;
	}

	public List<Department> getDepartments() {
		// Created lazily, so callers never get null when the reply has no departments; the new
		// list is kept, so items added through it stay on the entity.
		if (departments == null) {
			departments = new ArrayList<Department>();
		}
		return departments;
	}

	public List<StructClass> getClasses() {
		// Same lazy creation as getDepartments, for classes.
		if (classes == null) {
			classes = new ArrayList<StructClass>();
		}
		return classes;
	}

	/**
	 * 学校子项：部门在前，班级在后
	 */
	public List<SchoolChild> getShoolChild() {
		// Builds a new list on each call, but its items are the same objects held in departments
		// and classes. Example: 2 departments and 3 classes give 5 items, departments at 0 to 1
		// and classes at 2 to 4.
		List<SchoolChild> children = new ArrayList<SchoolChild>();
		children.addAll(getDepartments());
		children.addAll(getClasses());
		return children;
	}

	/**
	 * 学校子项，type为"class"时是班级
	 */
	public static class SchoolChild {
		/**
		 * All four fields come only from the parsed reply, since there are no setters.
		 */
		private String id;
		private String name;
		private String username;
		private String type;

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getUsername() {
			return username;
		}

		public String getType() {
			return type;
		}
	}

	public static class Department extends SchoolChild {
	}

	public static class StructClass extends SchoolChild {
	}

	/**
	 * 班级成员列表返回结果
	 */
	public static class ListStructClass {
		private boolean success;
		private List<ClassGroup> classGroup;

		public boolean isSuccess() {
			return success;
		}

		public List<ClassGroup> getClassGroup() {
			return classGroup;
		}
	}

	public static class ClassGroup {
		private String name;
		private List<ClassMember> members;

		public String getName() {
			return name;
		}

		public List<ClassMember> getMembers() {
			return members;
		}
	}

	public static class ClassMember {
		private String username;
		private String name;
		// 1男生 2女生 3男老师 4女老师 5父亲 6母亲
		private int role;

		public String getUsername() {
			return username;
		}

		public String getName() {
			return name;
		}

		public int getRole() {
			return role;
		}
	}
}
