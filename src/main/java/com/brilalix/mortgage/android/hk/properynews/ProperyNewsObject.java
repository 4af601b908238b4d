/*
 * Data holder for a property news list: each datas entry has an id, a title, a language and a
 * creation time, plus subNew items carrying headline, content and source.
 */
package com.brilalix.mortgage.android.hk.properynews;

import java.util.List;

public class ProperyNewsObject {
	public List<datas> datas;

	public static class datas {

		public String createdAt;
		public String id;
		public String title;
		public String language;
		public List<subNew> subNew;

	}

	public static class  subNew {

		public String content;
		public String headline;
		public String newId;
		public String source;
	}
}
