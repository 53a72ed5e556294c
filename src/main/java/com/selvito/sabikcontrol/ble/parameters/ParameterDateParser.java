/*
 * Decodes packed 32-bit big-endian date words into ParameterDateTime entries and appends them to
 * one list, which getDates returns directly. parseData never clears that list, so repeated calls
 * accumulate entries.
 */
package com.selvito.sabikcontrol.ble.parameters;

import app.device.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ParameterDateParser {

	private List <ParameterDateTime> dates = new ArrayList<ParameterDateTime>();
	
	public ParameterDateParser() {
	}
	
	/**
	 * Word layout from bit 31 down: event page (1 bit), year minus 2000 (7), month (4), day (5),
	 * hour (5), minute (6), event id (4). The year covers 2000..2127; event ids reach 0..15.
	 */
	private void parseWord (byte[] data) {
		
		long wordValue = ByteUtils.readUInt32BE(data);

		long pageMask	= 0x80000000;
		long yearMask	= 0x7F000000L;
		long monthMask	= 0x00F00000;
		long dayMask	= 0x000F8000;
		long hourMask	= 0x00007C00;
		long minMask	= 0x000003F0;
		long eventIdMask	= 0x0000000F;

		int year;
		int month;
		int day;
		int hour;
		int minute;
		int eventId;
		int eventPage;

		// Each field is masked and then shifted down; for example, the hour mask keeps bits 14 to
		// 10, so shifting by 10 yields 0 to 31.
		eventPage		= (int)((wordValue & pageMask)	>> 31);
		year 			= (int)((wordValue & yearMask) 	>> 24) + 2000;
		month 			= (int)((wordValue & monthMask)	>> 20);
		day 			= (int)((wordValue & dayMask)	>> 15);
		hour 			= (int)((wordValue & hourMask)	>> 10);
		minute 			= (int)((wordValue & minMask)	>> 4);
		eventId 		= (int)(wordValue & eventIdMask);
		
		ParameterDateTime dt = new ParameterDateTime (eventPage, year, month, day, hour, minute, eventId);
		
		dates.add(dt);
	}
	
	public void parseData (byte[] data) {
		// Steps through the buffer four bytes at a time. copyOfRange zero-pads a trailing partial
		// word, so a 6-byte buffer yields two entries.
		for (int pos = 0 ; pos < data.length ; pos += 4) {
			byte[] dateData = Arrays.copyOfRange(data, pos, pos + 4);
			parseWord(dateData);
		}
	}
		
	public List <ParameterDateTime> getDates() {
		return (dates); 
	}

}
