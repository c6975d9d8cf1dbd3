/*
 * Declares storage of news items and their index entries, plus a paged query returning news
 * grouped into lists.
 */
package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.News;
import com.prisavel.app.car.entity.NewsIndex;

import java.util.List;

public interface NewsService {

    void insertNews(News entity);

    void insertNewsIndex(NewsIndex entity);

    List<List<News>> queryNewsList(int offset, int size);
}
