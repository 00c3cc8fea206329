package com.welretec.myapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void minutesAndSecondsSwitchToHoursFromOneHour() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("2:05", TimeFormatter.format(125000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }
}
