package cn.sy233;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public class ObjectUtil {

    public static final HashMap<String,Object> toFieldMap(Object a){
        if (a == null)
            return null;
        HashMap<String,Object> result = new HashMap<String,Object>();
        Field[] fields = a.getClass().getFields();
        try {
            for(Field f : fields){
                String key = f.getName();
                if(!Modifier.isStatic(f.getModifiers())) {
                    if(f.get(a)!=null && f.get(a).toString().length()!=0 ){
                        if (f.get(a).getClass() != HttpResponse.class){
                            result.put(key,f.get(a).toString());
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static final String toJson(Object a){
        return JSON.toJSONString(a);
    }
}
