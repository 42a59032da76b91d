package asia.proxure.keepdatatab.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 一覧のページ制御クラス
 *
 * Pages are numbered from 1. The list is kept by reference, so a caller that sorts or refills
 * it sees the change on the next getCurrentList.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class PageDaoImpl {

	private List list;
	private int pageSize;
	private int currentPage = 1;

	public PageDaoImpl(List list, int pageSize) {
		this.list = list;
		this.pageSize = pageSize;
	}

	/**
	 * Swaps in a new list and keeps the current page, moved back to the last page if the new list
	 * is shorter.
	 */
	public void initList(List list) {
		this.list = list;
		gotoPage(currentPage);
	}

	/**
	 * 現在ページの項目
	 */
	public List getCurrentList() {
		int from = (currentPage - 1) * pageSize;
		int to = Math.min(from + pageSize, list.size());
		return new ArrayList(list.subList(Math.min(from, to), to));
	}

	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * ページ数（空の一覧も1ページ）
	 */
	public int getPageNum() {
		return Math.max(1, (list.size() + pageSize - 1) / pageSize);
	}

	public void headPage() {
		gotoPage(1);
	}

	public void prePage() {
		gotoPage(currentPage - 1);
	}

	public void nextPage() {
		gotoPage(currentPage + 1);
	}

	public void lastPage() {
		gotoPage(getPageNum());
	}

	/**
	 * 指定ページへ。範囲外は先頭または最終ページ
	 */
	public void gotoPage(int page) {
		currentPage = Math.max(1, Math.min(page, getPageNum()));
	}
}
