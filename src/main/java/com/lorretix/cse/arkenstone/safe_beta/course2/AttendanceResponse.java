/*
 * Models a server reply that lists a user's courses with an error code, and turns each course's
 * schedule into concrete time slots. getAllSlots rebuilds all_slots on every call. It expands each
 * weekly entry into one slot per week, starting from the course start_date and stopping before
 * end_date, and it parses each extra-class entry as a single dated slot. getNextSlotDelta scans
 * those slots with TimeSlot.secondsUntil to find the slot nearest a given instant. saveToCache
 * writes this course back into the stored course list, matching it by code.
 */
package com.lorretix.cse.arkenstone.safe_beta.course2;

import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AttendanceResponse {

    /**
     * A one-off class. day, stime and etime are joined as "yyyy-MM-dd HH:mm" text, so day must be
     * in year-month-day form and the times in hour:minute form, or that entry is skipped.
     */
    public class ExtraSlot {
        @SerializedName("stime")
        String stime;
        @SerializedName("etime")
        String etime;
        @SerializedName("date")
        String day;
    }

    /**
     * A recurring class. day must be a key of AppConstants.DAY_NUMBERS, and stime and etime must
     * be "hour:minute" text; any other shape makes the entry throw and be skipped.
     */
    public class WeeklySlot {
        @SerializedName("stime")
        String stime;
        @SerializedName("etime")
        String etime;
        @SerializedName("day")
        String day;
    }

    @SerializedName("result")
    ArrayList<AttendanceResponse.Course> result;

    @SerializedName("error")
    int error;

    public ArrayList<Course> getResult() {
        return result;
    }

    /**
     * Only an error value of exactly 0 counts as success.
     */
    public boolean isSuccess(){
        return error == 0;
    }

    public class Course {
        @SerializedName("id")
        int id;

        @SerializedName("code")
        String code;

        @SerializedName("name")
        String name;

        @SerializedName("description")
        String description;

        @SerializedName("start_date")
        String start_date;

        @SerializedName("end_date")
        String end_date;

        @SerializedName("weekly_schedule")
        ArrayList<AttendanceResponse.WeeklySlot> weekly_schedule;

        @SerializedName("extra_class_schedule")
        ArrayList<AttendanceResponse.ExtraSlot> extra_class_schedule;

        /**
         * getAllSlots replaces this list on every call, so whatever was read into it is thrown
         * away there.
         */
        @SerializedName("all_slots")
        ArrayList<TimeSlot> all_slots;

        @SerializedName("last_attendance_marked")
        public Date last_attendance_marked;

        @SerializedName("last_attendance_status")
        public String last_attendance_status;

        @SerializedName("last_fetched_attendance_marked")
        public Date last_fetched_attendance_marked;

        @SerializedName("last_fetched_attendance_status")
        public String last_fetched_attendance_status;


        /**
         * markFetched sets this to the current time and clearFetchTime resets it to null.
         */
        @SerializedName("fetch_time")
        Date fetch_time;

        @SerializedName("instructor_name")
        String instructor_name;


        @SerializedName("instructor_hotspot")
        boolean instructor_hotspot_required;

        @SerializedName("insist_rollnum")
        boolean insist_rollno;

        @SerializedName("attendance_image")
        boolean attendance_image;

        @SerializedName("enter_classroom")
        boolean enter_classroom;

        @SerializedName("image")
        String image;

        public boolean isInstructorHotspotRequired() {
            return instructor_hotspot_required;
        }

        public boolean isAttendanceImage() {
            return attendance_image;
        }

        public boolean isInsistRollno() {
            return insist_rollno;
        }

        public boolean isEnterClassroom() {
            return enter_classroom;
        }

        /**
         * Weekly slots come first, then extra slots. If the extra list throws, the weekly slots
         * already added are still returned.
         */
        public ArrayList<TimeSlot> getAllSlots() {
            all_slots = new ArrayList<>();
            try {
                all_slots.addAll(buildWeeklySlots(weekly_schedule));
            all_slots.addAll(buildExtraSlots(extra_class_schedule));
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return all_slots;
        }

        public String getCode() {
            return code;
        }

        public Date getFetchTime() {
            return fetch_time;
        }

        public int getId() {
            return id;
        }

        public String getInstructorName() {
            return instructor_name;
        }

        public String getName() {
            return name;
        }




        /**
         * Each entry is parsed on its own, so one bad date or time is logged and skipped without
         * dropping the others. If the list itself is null, the loop throws before the first entry,
         * and getAllSlots catches it.
         */
        ArrayList<TimeSlot> buildExtraSlots(ArrayList<ExtraSlot> schedule) {
            ArrayList<TimeSlot> slots = new ArrayList<>();

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            for (ExtraSlot d : extra_class_schedule) {
                try {
                    Date start_date, end_date;
                    start_date = format.parse(d.day + " " + d.stime);
                    end_date = format.parse(d.day + " " + d.etime);
                    TimeSlot newSlot = new TimeSlot(start_date, end_date);
                    slots.add(newSlot);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logDebug(Logger.getCallerLocation(), "Error with slots for extra class schedule" + e.getMessage());
                }
            }
            return slots;
        }

        /**
         * Both course bounds are parsed at midnight, and a slot is kept only if it starts before
         * midnight of end_date, so no slot falls on the end date itself. If either bound is
         * missing or cannot be parsed, the result is an empty list.
         */
        ArrayList<TimeSlot> buildWeeklySlots(ArrayList<WeeklySlot> schedule) {
            ArrayList<TimeSlot> slots = new ArrayList<>();
            try {

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

                Date start_date, end_date;

                try {
                    if (this.start_date != null && this.end_date != null) {
                        start_date = format.parse(this.start_date + " " + "00:00");
                        end_date = format.parse(this.end_date + " " + "00:00");
                    } else {
                        throw (new Exception("Start date not present"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return new ArrayList<>();
                }

                // The weekday is formatted in English and must match a key in
                // DAY_NUMBERS. Otherwise unboxing the null lookup throws, the outer catch logs it,
                // and the list comes back empty.
                String startDay = new SimpleDateFormat("EEE", Locale.ENGLISH).format(start_date);
                int startDayInt = AppConstants.weekdayIndex.get(startDay);

                Calendar p_c = Calendar.getInstance();
                for (WeeklySlot s : weekly_schedule) {
                    try {
                        int day = AppConstants.weekdayIndex.get(s.day);

                        int current_sh = Integer.parseInt(s.stime.split(":")[0]);
                        int current_sm = Integer.parseInt(s.stime.split(":")[1]);
                        int current_eh = Integer.parseInt(s.etime.split(":")[0]);
                        int current_em = Integer.parseInt(s.etime.split(":")[1]);
                        /* create a start and endtime*/

                        // Extra week if negative time in java
                        int diff_days = (7 - startDayInt + day) % 7;
                        // With a start weekday of 5 and a slot day of 1, diff_days is (7 - 5 + 1)
                        // % 7 = 3, so the first occurrence is three days after start_date; if the
                        // two days are equal, it is 0.
                        p_c.setTime(start_date);
                        p_c.add(Calendar.DATE, diff_days);
                        p_c.set(Calendar.HOUR_OF_DAY, current_sh);
                        p_c.set(Calendar.MINUTE, current_sm);
                        p_c.set(Calendar.SECOND, 0);
                        p_c.set(Calendar.MILLISECOND, 0);
                        // The end time is set on the same calendar day as the start, so each
                        // occurrence starts and ends on the same date.
                        Date current_start_date = p_c.getTime();
                        p_c.set(Calendar.HOUR_OF_DAY, current_eh);
                        p_c.set(Calendar.MINUTE, current_em);
                        Date current_end_date = p_c.getTime();
                        /* add 7 days*/
                        while (current_start_date.before(end_date)) {
                            // The end bound only limits starts, so the last slot added may end
                            // after end_date midnight.
                            TimeSlot newSlot = new TimeSlot(current_start_date, current_end_date);
                            slots.add(newSlot);

                            /* Make a start date and end date seven days later */
                            p_c.setTime(new Date());
                            p_c.setTime(current_start_date);
                            // Calendar.DATE moves the date by seven days and keeps the hour and
                            // minute.
                            p_c.add(Calendar.DATE, 7);

                            current_start_date = p_c.getTime();

                            // The end time is re-applied to the new day so start and end stay on
                            // the same date in every week.
                            p_c.set(Calendar.HOUR_OF_DAY, current_eh);
                            p_c.set(Calendar.MINUTE, current_em);
                            current_end_date = p_c.getTime();
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logDebug(Logger.getCallerLocation(), "Error with slots for weekly schedule" + e.getMessage());
            }

            return slots;
        }

        /**
         * Only slots that have not yet ended by the real current time are considered; among them
         * it keeps the secondsUntil(v) value with the smallest absolute size. For example, values
         * 300, -20 and 0 give 0. If no slot qualifies, the result stays Long.MAX_VALUE.
         */
        public long getNextSlotDelta(Date v) {
            long delta = Long.MAX_VALUE;

            try {
                Date now = Calendar.getInstance().getTime();
                ArrayList<TimeSlot> allSlots = getAllSlots();
                for (TimeSlot slot : allSlots) {
                    // The filter uses the wall clock, while the distance is measured from v.
                    if (now.before(slot.end_time)) {
                        if (Math.abs(delta) > Math.abs(slot.secondsUntil(v)))
                            delta = slot.secondsUntil(v);

                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
                Logger.logDebug(Logger.getCallerLocation(), "Error with slots in upcoming schedule" + e.getMessage());
            }
            return delta;
        }


        public void clearFetchTime() {
            fetch_time = null;
        }

        /**
         * Loads the stored list; if it is null, nothing is saved. Only the first course with an
         * equal code is replaced. If none matches, the list is saved unchanged, so this course is
         * not added.
         */
        public void saveToCache() {
            ArrayList<Course> courses = PrefUtils.getCourseItemsDetail();

            if (courses == null) {
                return;
            }
            for (int i = 0; i < courses.size(); i++) {
                if (courses.get(i).getCode().equals(code)) {
                    courses.set(i, this);
                    break;
                }
            }
            PrefUtils.saveCourseItemList(courses);
        }

        public void markFetched() {
            fetch_time = Calendar.getInstance().getTime();
        }


    }

    public class TimeSlot {
        @SerializedName("start_time")
        Date start_time;

        @SerializedName("end_time")
        Date end_time;

        TimeSlot(Date start_time, Date end_time) {
            this.start_time = start_time;
            this.end_time = end_time;
        }

        // Seconds until the slot starts, 0 while it is running, negative once it has ended
        public long secondsUntil(Date v) {
            // Both values are cut down to whole seconds. If start is 1000 s after v, the result is
            // 1000. While v lies inside the slot, it is 0. Once v is 60 s past the end, it is -60.
            long start_delta = (start_time.getTime() / 1000 - v.getTime() / 1000);
            long end_delta = end_time.getTime() / 1000 - v.getTime() / 1000;

            if (start_delta >= 0)
                return start_delta;

            if (end_delta >= 0)
                return 0;

            return end_delta;

        }




    }

}
