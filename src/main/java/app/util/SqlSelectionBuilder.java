/*
 * Builds a SQL WHERE clause and its positional arguments together. Each condition is wrapped in
 * parentheses and joined with AND, and its arguments are added as strings in call order, so they
 * line up with the '?' placeholders. getSelection and getArgs read the current state at any time.
 */
package app.util;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL选择条件生成
 */
public class SqlSelectionBuilder {
	
	public StringBuilder selection;
	
	public List<String> args;
	
	public SqlSelectionBuilder() {
		selection = new StringBuilder();
		args = new ArrayList<>();
	}
	
	/**
	 * An empty or null condition adds nothing, and its args are dropped too. Null varargs add the
	 * condition with no arguments.
	 */
	public <T> void addCondition(String condition, T ... args) {
		if (condition == null || condition.isEmpty()) {
			return;
		}
		
		// The separator only goes between conditions, so adding a and then b gives "(a) AND (b)".
		if (selection.length() != 0) {
			selection.append(" AND ");
		}
		
		selection.append("(").append(condition).append(")");
		
		if (args == null) {
			return;
		}
		
		for (T arg : args) {
			this.args.add(arg.toString());
		}
	}
	
	/**
	 * "column IN (?,...)" with one argument per id, e.g. ("_id", {3, 5}) gives "(_id IN (?,?))"
	 * with ["3","5"].
	 */
	public void addInCondition(String column, long[] ids) {
		StringBuilder in = new StringBuilder(column).append(" IN (");
		// The ids are boxed into Long[] so that the generic varargs receive one argument per id,
		// not the whole array as one.
		Long[] values = new Long[ids.length];
		for (int i = 0; i < ids.length; i++) {
			in.append(i == 0 ? "?" : ",?");
			values[i] = ids[i];
		}
		addCondition(in.append(")").toString(), values);
	}

	public String[] getArgs() {
		String[] argArray = new String[this.args.size()];
		return this.args.toArray(argArray);
	}
	
	public String getSelection() {
		return selection.toString();
	}
}
