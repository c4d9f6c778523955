/*
 * Supplies the current school to callers through a single method.
 */
package com.telvevex.supercanteen.module.user.service;

import com.telvevex.supercanteen.module.school.domain.SchoolInfo;

public interface SchoolProvider {
	SchoolInfo currentSchool();
}
