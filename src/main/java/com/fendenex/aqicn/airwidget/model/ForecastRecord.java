/*
 * One point of a weather forecast: time, wind direction, speed, gust and temperature, plus a
 * temperature-unit flag. Records are built only through create(). The max-wind value starts at 20
 * and can be overridden later with setMaxWind.
 */
package com.fendenex.aqicn.airwidget.model;

/**
 * weather forecast data point
 *
 */
public class ForecastRecord
{
  float _wd; // wind direction
  float _ws;  // wind speed
  float _wg;  // wind gust
  float _temp; // temperature
  /**
   * Kept in seconds. utime() converts to milliseconds.
   */
  long _ut; // utime  seconds
  float _mw; // max wind
  boolean _useCelcius;
	  
  private ForecastRecord(long ut, float ws, float wg, float wd, float temp, boolean useCelcius)
  {
	_useCelcius = useCelcius;
	_ut = ut;
    _ws = ws;
    _wg = wg;
    _wd = wd;
    _temp = temp;
    // Default maximum wind, used until setMaxWind is called.
    _mw = 20.0f;
  }
  
  public static ForecastRecord create(long ut, float ws, float wg, float wd, float temp, boolean useCelcius)
  {
	return new ForecastRecord(ut, ws, wg, wd, temp, useCelcius);
  }
  
  public void setMaxWind(float mw)
  {
	_mw = mw;  
  }
  
  /**
   * Seconds to milliseconds, for example 1500 becomes 1500000.
   */
  public long utime()
  {
	return _ut * 1000;  
  }
    
  public float wd()
  {
    return _wd;  
  }
  
  public float ws()
  {
    return _ws;  
  }
  
  public float wg()
  {
    return _wg;  
  }
  
  public float t()
  {
    return _temp;
  }
  
  public float mw()
  {
    return _mw;
  }
  
  public boolean useCelcius()
  {
	return _useCelcius;
  }
}
