package com.prisavel.app.car.util;

import android.content.Context;

import com.prisavel.app.car.app.AndroidApplication;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public class ServiceUtil {

    private static ServiceUtil instance;
    private AndroidApplication application;

    public static synchronized ServiceUtil getInstance(Context context) {
    	if (instance == null) {
    		instance = new ServiceUtil(context);
    	}
    	return instance;
    }
    
    private ServiceUtil(Context context) {
    	application = (AndroidApplication) context.getApplicationContext();
    }
    
    public void resolve(Object obj) {
        Field[] fields = obj.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (hasResolveAnnotation(field)) {     //如果是Resolve注解的服务
            	Class<?> type = field.getType();
                Object serviceInst = application.getService(type);
                boolean accessible = field.isAccessible();
                field.setAccessible(true);
                try {
					field.set(obj, serviceInst);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
                field.setAccessible(accessible);
            }
        }
    }
    
    private boolean hasResolveAnnotation(Field field) {
    	boolean found = false;
    	Annotation[] annotations = field.getAnnotations();
        for (Annotation annotation : annotations) {
        	if (annotation.annotationType() == Resolve.class) {
        		found = true;
        		break;
        	}
    	}
    	return found;
    }
}
