/*
 * Holds one consumption record as five strings (amount, time, channel, status and recharge unit),
 * read and written through plain getters and setters.
 */
package com.ralnenix.model;

/**
 * 用来封装查询消费记录的数据
 * 
 */
public class QueryRecordModel {
	private String moneyrecord;	//消费金额
	private String timerecord;	//消费时间
	private String channelrecord;//消费渠道
	private String staterecord;	//消费状态
	private String unit;	//充值单位
	
	/**
	 * Leaves all five fields null until the setters fill them.
	 */
	public QueryRecordModel() {

	}
	/**
	 * All parameters are strings, so only their order keeps them apart: amount, time, channel,
	 * status, unit. Swapped arguments still compile.
	 */
	public QueryRecordModel(String moneyrecord, String timerecord,
			String channelrecord, String staterecord, String unit) {
		super();
		this.moneyrecord = moneyrecord;
		this.timerecord = timerecord;
		this.channelrecord = channelrecord;
		this.staterecord = staterecord;
		this.unit = unit;
	}

	public String getMoneyrecord() {
		return moneyrecord;
	}

	public void setMoneyrecord(String moneyrecord) {
		this.moneyrecord = moneyrecord;
	}

	public String getTimerecord() {
		return timerecord;
	}

	public void setTimerecord(String timerecord) {
		this.timerecord = timerecord;
	}

	public String getChannelrecord() {
		return channelrecord;
	}

	public void setChannelrecord(String channelrecord) {
		this.channelrecord = channelrecord;
	}

	public String getStaterecord() {
		return staterecord;
	}

	public void setStaterecord(String staterecord) {
		this.staterecord = staterecord;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
	
}
