/*
 * Declares product search filtered by keyword, category, price range and sort order, adding a
 * product to the shopping cart, and reading the cart's item count.
 */
package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.Product;

import java.util.List;

public interface ProductService {
    List<Product> searchProduct( // 查询商品列表
                                 String queryKey, // 搜索关键字
                                 String categoryId, // 商品类目id
                                 Integer priceFrom, // 价格区间（元）下限
                                 Integer priceTo, // 价格区间（元）上限
                                 Integer rank, // 排序类型
                                 String orderDir); // 排序方向

    /**
     * 商品加入购物车
     */
    int joinCar(String userId, String categoryId, String quantity, String ifNow);

    /**
     * 获取购物车商品数量
     */
    long cartCount();
}
