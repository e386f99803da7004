/*
 * Turns objects into request data: toFieldMap collects public instance field values as strings,
 * and toJson serializes an object with fastjson.
 */
package cn.sy233;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public class ObjectUtil {

    /**
     * getFields returns public fields, inherited ones included. Static fields, null values, values
     * whose toString is empty and HttpResponse values are left out, and a null object gives null.
     */
    public static final HashMap<String,Object> toFieldMap(Object object){
        if (object == null)
            return null;
        HashMap<String,Object> result = new HashMap<String,Object>();
        Field[] fields = object.getClass().getFields();
        try {
            for(Field f : fields){
                String key = f.getName();
                if(!Modifier.isStatic(f.getModifiers())) {
                    if(f.get(object)!=null && f.get(object).toString().length()!=0 ){
                        if (f.get(object).getClass() != HttpResponse.class){
                            result.put(key,f.get(object).toString());
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static final String toJson(Object object){
        return JSON.toJSONString(object);
    }
}
