/*
 * Declares a network load of a menu list, optionally showing tips.
 */
package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.Menu;

import java.util.List;

public interface OfficialAccountService {

    List<Menu> getMenuFromNetwork(boolean showTips);
}
