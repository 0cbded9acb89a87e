package com.privirex.bizcloud.helper;

public class TableDisplayHelper
{
	public enum SortBy
	{
		NAME, DESCRIPTION, TRANSACTION_NO,DATE,CUSTOMER,GENERAL_LEDGER;
		  
		/**
		 * Enum constants are shared instances, so this direction applies everywhere that constant
		 * is used.
		 */
		private boolean isAscending = true;

		public boolean isAscending() {
			return isAscending;
		}

		public void setAscending(boolean isAscending) {
			this.isAscending = isAscending;
		}

	}
}
