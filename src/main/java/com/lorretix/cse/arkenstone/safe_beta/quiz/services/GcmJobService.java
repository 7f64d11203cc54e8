package com.lorretix.cse.arkenstone.safe_beta.quiz.services;

import com.lorretix.cse.arkenstone.safe_beta.base.SafeApplication;

import d.b.a.a.k;

/**
 * The job service takes its job manager from the application-wide instance.
 */
public class GcmJobService extends d.b.a.a.c0.a {

    @Override
    protected k n() {
        return SafeApplication.getJobManager();
    }
}
