/*
 * Outer holder whose nested ExpressArrBean keeps seven private strings: contact_person, tel,
 * province, city, area, address and remark. They are exposed only through getters.
 */
package com.pridatra.catchtoy.bean;

public class PostToyInfo {

    /**
     * The bean has no constructor arguments and no setters, so its fields stay null unless
     * something writes them by reflection.
     */
    public static class ExpressArrBean {
        private String contact_person;
        private String tel;
        private String province;
        private String city;
        private String area;
        private String address;
        private String remark;

        public String getContact_person() {
            return contact_person;
        }

        public String getTel() {
            return tel;
        }

        public String getProvince() {
            return province;
        }

        public String getCity() {
            return city;
        }

        public String getArea() {
            return area;
        }

        public String getAddress() {
            return address;
        }

        public String getRemark() {
            return remark;
        }
    }
}
