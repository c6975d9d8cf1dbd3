/*
 * Declares a city weather lookup that returns a WeatherForm array, plus reading and clearing a
 * cache.
 */
package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.WeatherForm;

public interface WeatherQueryManageService {
    public WeatherForm[] weatherquery(String city);

    public WeatherForm[] weatherqueryCache();

    public void clearCache();
}
