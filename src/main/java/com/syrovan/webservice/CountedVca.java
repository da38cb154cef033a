package com.syrovan.webservice;

public class CountedVca {
	public String Dtime; // datetime
	public int InValue; // int 进入人数
	public int OutValue; // int 离开人数
}
